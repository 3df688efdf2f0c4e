/*
 * Small DOM and XPath helpers used to read the database upgrade XML. parse turns a string into a
 * Document, or null on any parser error. The lookups return null or empty lists when a node is
 * missing, and the text helpers read only an element's first child node.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {
    public static Document parse(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {

            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            // The string is read through a StringReader, so no encoding declaration in the XML is
            // involved.
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }

        return doc;
    }


    public static String getText(Element element) {
        // Value of the first child node only, or null when the element has no children. A null
        // element gives null.
        return element != null && element.getChildNodes().item(0) != null
                ? element.getChildNodes().item(0).getNodeValue() : null;
    }

    public static List<Element> getElementsByTag(final Element rootElement, final String tagName) {
        List<Element> elementList = new ArrayList<Element>();
        // getElementsByTagName matches descendants at any depth in document order, not only direct
        // children.
        NodeList nodeList = rootElement.getElementsByTagName(tagName);
        final int length = nodeList != null ? nodeList.getLength() : 0;
        for (int i = 0; i < length; i++) {
            elementList.add((Element) nodeList.item(i));
        }

        return elementList;
    }

    public static Element firstElement(final Element rootElement, final String tagName) {
        NodeList nodeList = rootElement.getElementsByTagName(tagName);
        final int length = nodeList != null ? nodeList.getLength() : 0;
        // Returns the first match in document order, or null if there is none.
        return length >= 1 ? (Element) nodeList.item(0) : null;
    }

    public static String getChildText(final Element rootElement, final String tagName) {
        // Null when the tag is absent or the element has no child nodes.
        return getText(firstElement(rootElement, tagName));
    }

    public static List<Element> queryElements(Document document, XPath xPath, String expression) {
        List<Element> elements = new ArrayList<Element>();
        try {
            XPathExpression expr = xPath.compile(expression);
            // The expression must select only elements, since each node is cast to Element.
            NodeList nodeList = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
            int total = (nodeList != null) ? nodeList.getLength() : 0;
            for (int i = 0; i < total; i++) {
                elements.add((Element) nodeList.item(i));
            }
        } catch (XPathExpressionException e) {
            // An invalid expression is logged and gives an empty list.
            e.printStackTrace();
        }
        return elements;
    }
}
