package com.hp.ods.data.props;

/**
 * Simple factory class to create property builders
 *
 */
public class PropsBuilderFactory {
   
   /**
    * Always returns a new CDSplusPropsBuilder; no instance is shared.
    */
   public static PropsBuilder getBuilder() {
      return new CDSplusPropsBuilder();
   }

}
