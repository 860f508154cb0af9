/*
 * Rewrites links and images inside an XHTML element tree into XLink-style elements, resolving
 * relative references against the payloads of the given MD. The walker calls execute for each
 * element, and execute looks only at that element's direct img and a children. Images go through
 * checkImg; each a goes through three checks in order: relative document or component link,
 * in-page anchor, then absolute URL. The check that matches strips every attribute, renames the
 * element and sets type, href and show in the xlink namespace. A relative reference becomes a
 * component when some payload's docId equals the MD docId plus "/" plus the masked reference, and
 * a document id otherwise; failures raise ValidationException.
 */
package com.hp.ods.util.link;

import com.hp.ods.data.MD;
import com.hp.ods.data.PL;
import com.hp.ods.service.ValidationException;
import com.hp.ods.util.IDUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.filter.Filter;

/*
 * This class replaces HTML links and image tags with XLink XML elements.
 * 
 */
public class JDOMXHTMLLinkAction implements JDOMWalkerAction
{
    /**
     * MD whose docId and payload list resolve relative references; it is set in the constructor
     * and shared by every execute call.
     */
    MD md = null;

    /** Constructor... */
    public JDOMXHTMLLinkAction(MD md)
    {
        super();
        this.md = md;
    }

    public void execute(Element el) throws ValidationException
    {
        // first deal with image tags

        Filter filter = new ElementFilter("img");

        // Only direct children named img are collected; deeper ones are reached when the walker
        // calls execute on their own parents.
        List<Element> list = (List<Element>)el.getContent(filter);

        Iterator<Element> iter = list.iterator();
        while (iter.hasNext()) {
            Element e = iter.next();
            checkImg(e, md);
        }

        // then <a ... > links

        filter = new ElementFilter("a");

        list = (List<Element>)el.getContent(filter);

        for (Iterator<Element> iter1 = list.iterator(); iter1.hasNext();) {
            Element e = iter1.next();

            checkALink(e, md);
            checkALinkInner(e, md);
            checkAExtLink(e, md);
        }
    }

    /** Image handling (component reference) */
    private void checkImg(Element e, MD md) throws ValidationException
    {
        String uri = null;
        String title = null;
        String show = "embed";

        // A missing src is an error, while an absolute src leaves the img untouched.
        uri = e.getAttributeValue("src");
        if (uri == null) {
            throw new ValidationException(
                    "Found image without src attribute.");
        }

        if (this.isFullyQualified(uri))
            return;

        /* ------------------------------------------------------------------
         * Collect component payload nodes and see, if we can find a match
         * for the current link reference.
         * ------------------------------------------------------------------ */

        String compId = md.getDocId() + "/" + IDUtil.mask(uri);

        // A relative src must match a component payload: for docId D and src "pic.gif", the
        // payload docId must equal D + "/" + IDUtil.mask("pic.gif").
        PL cpl = this.retrieveComponentPayload(md.getPayloads(), compId);
        if (cpl == null) {
            throw new ValidationException(
                    "Found relativly addressed image that was not in "
                            + "component list: " + e.getAttributeValue("src"));
        }

        /* ---------------------------------------------------------
         * If the component was found, it must have an alt text
         * used as the component title.
         * --------------------------------------------------------- */

        title = e.getAttributeValue("alt");
        if (title == null) {
            throw new ValidationException("Found image without alt attribute: "
                    + e.getAttributeValue("src"));
        }

        // Removing through the iterator of the live attribute list clears the element; src and alt
        // were read beforehand, so the component is built from the saved values.
        List<Element> eAttr = (List<Element>)e.getAttributes();
        for (Iterator<Element> it = eAttr.iterator(); it.hasNext();) {
            it.next();
            it.remove();
        }

        Namespace ns = Namespace.getNamespace("xlink", "http://www.w3.org/1999/xlink");

        // The new href is the payload's docId rather than the original src, and show is "embed".
        makeComponent(e, ns, cpl.getDocId(), title, show, cpl.getMimetype());

    }

    /*
     * Retrieve component payload object by given docId.
     * @param payloads list of payloads
     * @param compId component id to be matched
     * @return the component payload; otherwise null
     */
    private PL retrieveComponentPayload(Collection<PL> payloads, String compId)
    {
        // With no payload list there can be no match, which callers treat as an unresolved
        // reference.
        if (payloads == null) {
            return null;
        }
        for (Iterator<PL> iter = payloads.iterator(); iter.hasNext();) {
            PL pl = iter.next();
            if (compId.equals(pl.getDocId())) {
                return pl;
            }
        }
        return null;
    }

    /** <a href = "xyz.html"> link (link reference) */
    private void checkALink(Element e, MD md) throws ValidationException
    {
        String uri = null;
        String show = "replace";

        // Anchors without href, absolute URLs and "#" fragments are left for the other two checks.
        uri = e.getAttributeValue("href");
        if (uri == null)
            return;

        if (this.isFullyQualified(uri))
            return;

        if (uri.startsWith("#"))
            return;

        /* Remove all attributes */
        List<Element> eAttr = (List<Element>)e.getAttributes();
        for (Iterator<Element> it = eAttr.iterator(); it.hasNext();) {
            it.next();
            it.remove();
        }

        Namespace ns = Namespace.getNamespace("xlink", "http://www.w3.org/1999/xlink");

        String compId = md.getDocId() + "/" + IDUtil.mask(uri);

        // A relative href that names a component payload becomes a component with the fixed title
        // "n/a"; otherwise it is treated as a document reference.
        PL cpl = this.retrieveComponentPayload(md.getPayloads(), compId);
        if (cpl != null) {
            makeComponent(e, ns, cpl.getDocId(), "n/a", show, cpl.getMimetype());
            return;
        }

        /* Not a component link */
        String i = null;
        String s = null;

        // StringTokenizer drops empty tokens, so "blah.html" and "-blah.html" both give 1 token,
        // "series-blah.html" gives 2, and "a-b-c.html" gives 3 and is rejected.
        StringTokenizer st = new StringTokenizer(uri, "-");
        int count = st.countTokens();
        switch (count) {
        case 1:
            /* ------------------------------------------------------
             * blah.html: series taken from the current docId
             * ------------------------------------------------------ */
            s = IDUtil.getS(md.getDocId());
            i = st.nextToken();
            break;
        case 2:
            /* ------------------------------------------------------
             * series-blah.html
             * ------------------------------------------------------ */
            s = st.nextToken();
            i = st.nextToken();
            break;
        default:
            throw new ValidationException(
                    "Invalid docId found in link (a href): " + uri);
        }

        // The last token loses its extension before IDUtil.buildID joins it with the series, so
        // "series-blah.html" is built from "series" and "blah".
        String href = IDUtil.buildID(s, IDUtil.removeExtension(i));

        makeLink(e, ns, href, show);
    }

    /** <a href = "#anchor"> link */
    private void checkALinkInner(Element e, MD md)
    {
        String uri = null;
        String show = "replace";

        uri = e.getAttributeValue("href");
        if (uri == null)
            return;

        // Only in-page fragments are handled here, and their href is kept verbatim, e.g. "#top".
        if (!uri.startsWith("#"))
            return;

        /* Remove all attributes */
        List<Element> eAttr = (List<Element>)e.getAttributes();
        for (Iterator<Element> it = eAttr.iterator(); it.hasNext();) {
            it.next();
            it.remove();
        }

        Namespace ns = Namespace.getNamespace("xlink", "http://www.w3.org/1999/xlink");

        e.setName("odsIntLink");

        e.setAttribute("type", "locator", ns);
        e.setAttribute("show", show, ns);
        e.setAttribute("href", uri, ns);

    }

    /** <a href = "http://msdn.com"> link (external link) */
    private void checkAExtLink(Element e, MD md)
    {
        String uri = null;
        String show = "replace";

        uri = e.getAttributeValue("href");
        if (uri == null)
            return;

        // Absolute URLs keep their href unchanged and become odsExtLink.
        if (!isFullyQualified(uri))
            return;

        /* Remove all attributes */
        List<Element> eAttr = (List<Element>)e.getAttributes();
        for (Iterator<Element> it = eAttr.iterator(); it.hasNext();) {
            it.next();
            it.remove();
        }

        Namespace ns = Namespace.getNamespace("xlink", "http://www.w3.org/1999/xlink");

        e.setName("odsExtLink");

        e.setAttribute("type", "locator", ns);
        e.setAttribute("show", show, ns);
        e.setAttribute("href", uri, ns);

    }

    /* Is given string a fully qualified URI? */
    private boolean isFullyQualified(String uri)
    {
        try {
            /* Is the href a fully qualified uri? */
            new URL(uri);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private void makeComponent(Element e, Namespace ns, String href,
            String title, String show, String mimetype)
    {
        e.setName("odsComponent");

        e.setAttribute("type", "locator", ns);

        e.setAttribute("href", href, ns);

        e.setAttribute("title", title, ns);

        e.setAttribute("show", show, ns);

        // mimetype is set without a namespace, unlike the xlink attributes above.
        e.setAttribute("mimetype", mimetype);
    }

    private void makeLink(Element e, Namespace ns, String href, String show)
    {
        e.setName("odsLink");

        e.setAttribute("type", "locator", ns);

        e.setAttribute("href", href, ns);

        e.setAttribute("show", show, ns);
    }

}
