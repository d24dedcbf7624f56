/*
 * Loads phrase translations from lang/<lang>.xml into a static map and looks them up through m().
 * Because the path prefix ends up empty, the file is resolved against the working directory. The
 * constructor parses the file with external entities disabled. It then stores each translate
 * element's phrase attribute as the key and its text content as the value. The map is static and
 * never cleared, so a second instance adds to the first one's entries and replaces any with the
 * same phrase. m() needs no instance but only returns translations after one has been built.
 */
package quareTor.helpers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Translation {
    public static final Map<String, String> translations = new HashMap<>();

    public Translation(String lang) throws UnsupportedEncodingException {
        String path =
                Translation.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String decodedPath = URLDecoder.decode(path, "UTF-8").replace("blulogNFC.jar", "");
        decodedPath = "";
        File inputFile = new File(decodedPath + "lang/" + lang + ".xml");
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        Document doc = null;
        try {
            // do not resolve external entities from the translation file
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setExpandEntityReferences(false);
            dBuilder = dbFactory.newDocumentBuilder();
            // Configuration errors, XML errors and a missing or unreadable file are all rethrown
            // as unchecked IllegalStateException.
            doc = dBuilder.parse(inputFile);
        } catch (ParserConfigurationException parserException) {
            throw new IllegalStateException(parserException);
        } catch (SAXException saxException) {
            throw new IllegalStateException(saxException);
        } catch (IOException ioException) {
            throw new IllegalStateException(ioException);
        }

        // Merges adjacent text nodes before the elements are read.
        doc.getDocumentElement().normalize();
        NodeList nList = doc.getElementsByTagName("translate");
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                // A later element with the same phrase replaces the earlier value.
                translations.put(eElement.getAttribute("phrase"), eElement.getTextContent());
            }
        }
    }

    public static final String m(String phrase){
        // Falls back to the phrase itself when no translation is loaded; for example, m("save")
        // returns "save" until a file defines it.
        return translations.get(phrase) != null ? translations.get(phrase) : phrase;
    }

}
