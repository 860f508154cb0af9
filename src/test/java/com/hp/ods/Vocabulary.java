package com.hp.ods;

import com.hp.ods.data.MDO;
import com.hp.ods.data.PropertyType;
import com.hp.ods.service.MSLoader;
import com.hp.ods.taxo.Taxonomy;

/**
 * The small standard schema that document jobs need, loaded once per test JVM through MSLoader as
 * a remote client loads it: the property descriptions a document load reads and validates and the
 * controlled vocabulary (CV) of its CV properties. A CV value is stored as the key of its node,
 * which is the MDO id; a property key comes from a sequence, so tests find properties by name.
 */
public class Vocabulary {

    /** Property names: disclosure level (CV, required), document type with its details (CV), title (text, required, at most 255), keywords (text, repeating), version label (text), update date (date, yyyy-MM-dd'T'HH:mm:ss), locale (text, repeating; the loader adds en_US when a document has none). */
    public static final String DISCLOSURE_LEVEL = "disclosure_level";
    public static final String DOCUMENT_TYPE = "document_type";
    public static final String DOCUMENT_TYPE_DETAILS = "document_type_details";
    public static final String TITLE = "full_title";
    public static final String KEYWORDS = "search_keywords";
    public static final String VERSION_LABEL = "version_label";
    public static final String UPDATE_DATE = "content_update_date";
    public static final String LOCALE = "locale";

    /** Disclosure levels: tagging value and CV key; reading a document of key n needs role dl_n (admin has dl_1..dl_9, reader dl_1). */
    public static final String DL_1 = "Public";
    public static final int DL_1_KEY = 1;
    public static final String DL_2 = "Internal";
    public static final int DL_2_KEY = 2;

    /** Document type (level 1) and its details (level 2): tagging value and CV key; detail key 1546 marks a PHP document. */
    public static final String TYPE_SUPPORT = "support";
    public static final int TYPE_SUPPORT_KEY = 1545;
    public static final String DETAIL_PHP = "php";
    public static final int DETAIL_PHP_KEY = 1546;
    public static final String DETAIL_GUIDE = "user_guide";
    public static final int DETAIL_GUIDE_KEY = 1547;

    /** CV keys (MDO ids) of the two CV properties' nodes, the roots of readCVNodes(int). */
    public static final int DISCLOSURE_LEVEL_KEY = 3;
    public static final int DOCUMENT_TYPE_KEY = 1105;

    private static boolean loaded = false;

    /** Loads the schema on the first call and makes the CV cache read it; later calls do nothing. */
    public static synchronized void load() throws Throwable {
        if( loaded ) {
            return;
        }
        MSLoader ms = Server.bean("MSLoader", MSLoader.class);
        ms.loadSchemaDoc(mdo(DISCLOSURE_LEVEL_KEY, null, "property-childless", DISCLOSURE_LEVEL, PropertyType.CV, true, false, null));
        ms.loadSchemaDoc(mdo(DL_1_KEY, DISCLOSURE_LEVEL_KEY, "value-childless", DL_1, PropertyType.CV, false, false, null));
        ms.loadSchemaDoc(mdo(DL_2_KEY, DISCLOSURE_LEVEL_KEY, "value-childless", DL_2, PropertyType.CV, false, false, null));
        MDO type = mdo(DOCUMENT_TYPE_KEY, null, "property-parent", DOCUMENT_TYPE, PropertyType.CV, false, false, null);
        type.setChildPropertyName(DOCUMENT_TYPE_DETAILS);
        ms.loadSchemaDoc(type);
        ms.loadSchemaDoc(mdo(1106, null, "property-child", DOCUMENT_TYPE_DETAILS, PropertyType.CV, false, false, null));
        ms.loadSchemaDoc(mdo(TYPE_SUPPORT_KEY, DOCUMENT_TYPE_KEY, "value-parent", TYPE_SUPPORT, PropertyType.CV, false, false, null));
        ms.loadSchemaDoc(mdo(DETAIL_PHP_KEY, TYPE_SUPPORT_KEY, "value-child", DETAIL_PHP, PropertyType.CV, false, false, null));
        ms.loadSchemaDoc(mdo(DETAIL_GUIDE_KEY, TYPE_SUPPORT_KEY, "value-child", DETAIL_GUIDE, PropertyType.CV, false, false, null));
        ms.loadSchemaDoc(mdo(1101, null, "property-childless", TITLE, PropertyType.TEXT, true, false, 255));
        ms.loadSchemaDoc(mdo(1102, null, "property-childless", KEYWORDS, PropertyType.TEXT, false, true, 255));
        ms.loadSchemaDoc(mdo(1103, null, "property-childless", VERSION_LABEL, PropertyType.TEXT, false, false, 60));
        ms.loadSchemaDoc(mdo(1104, null, "property-childless", UPDATE_DATE, PropertyType.DATE, false, false, null));
        ms.loadSchemaDoc(mdo(1107, null, "property-childless", LOCALE, PropertyType.TEXT, false, true, 10));
        ms.commit();
        Server.bean("Taxonomy", Taxonomy.class).checkCache();
        loaded = true;
    }

    /** An en_US MDO whose display name is its name. */
    public static MDO mdo(Integer id, Integer parentId, String type, String name, PropertyType propertyType,
            boolean required, boolean repeating, Integer maxLength) {
        MDO mdo = new MDO();
        mdo.setId(id);
        mdo.setParentId(parentId);
        mdo.setDocumentTypeDetail(type);
        mdo.setPropertyName(name);
        mdo.setPropertyType(propertyType);
        mdo.setIsRequired(required);
        mdo.setIsRepeating(repeating);
        mdo.setMaxTextLength(maxLength);
        mdo.setLangCode("en");
        mdo.setCountryCode("US");
        mdo.setDisplayName(name);
        return mdo;
    }
}
