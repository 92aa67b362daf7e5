package com.selverel.libs.data;

import android.util.Log;

import com.selverel.utils.AppKeys;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PlistParser {

    static final String TAG = PlistParser.class.getSimpleName();

    public static java.io.InputStream openStream(String url, android.content.res.AssetManager assets)
            throws IOException {

        java.io.InputStream s;

        if (url.startsWith("asset://")) {
            String asset = url.substring("asset://".length());
            s = assets.open(asset);
        }
        else {
            String p = url;
            if (p.startsWith("file://")) {
                p = p.substring("file://".length());
            }

            s = new java.io.FileInputStream(p);

        }

        return s;
    }

    /**
     * Returns the first child of the first plist element, which after whitespace removal is the
     * top-level value such as array or dict. Returns null when the builder cannot be created or
     * the input fails to read or parse. The stream is not closed here.
     */
    public static Node parseXml(InputStream s) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc = null;

        try {
            dbf.setIgnoringComments(true);
            dbf.setIgnoringElementContentWhitespace(true);

            // do not resolve external entities or load external DTDs
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (ParserConfigurationException e) {
                // the parser does not support these features
            }

            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(s);

        }
        catch (ParserConfigurationException e) {

        }
        catch (SAXException e) {

        }
        catch (IOException e) {

        }

        if (doc == null) {
            return null;
        }

        // Whitespace text between elements has to be removed before navigating. Otherwise item(0)
        // below would be an indentation text node, and the dict loop in toObject, which pairs
        // children at even and odd indexes, would misalign.
        removeWhitespaceNodes(doc);

        NodeList rootList = doc.getElementsByTagName("plist");
        Node root = rootList.item(0);
        NodeList arr = root.getChildNodes();
        Node top = arr.item(0);

        return top;
    }

    /**
     * The stream is closed after a parse attempt; an IOException while opening is printed and the
     * method returns null.
     */
    public static Node parseNode(String url, android.content.res.AssetManager assets) {
        Node result = null;
        try {
            InputStream s = PlistParser.openStream(url, assets);

            result = PlistParser.parseXml(s);
            IOUtils.closeQuietly(s);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Opens the path the same way openStream does, but with the asset manager from AppKeys, and
     * closes the stream in finally whatever happens. The top-level element is converted with
     * toArrayList. A failure is logged with the path and returns null.
     */
    public static ArrayList<Object> parseArray(String fullName) {

        InputStream stream = null;
        Node root = null;
        try {
            if (fullName.startsWith("asset://")) {
                String file = fullName.substring("asset://".length());
                stream = AppKeys.getAssetManager().open(file);
            }
            else {
                String pp = fullName;

                if (pp.startsWith("file://")) {
                    fullName = fullName.substring("file://".length());
                    pp = fullName;
                    stream = new FileInputStream(pp);
                }
                else {
                    stream = new FileInputStream(pp);
                }
            }

            root = PlistParser.parseXml(stream);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            IOUtils.closeQuietly(stream);
        }

        if (root == null) {
            Log.e(TAG, "Failed to parse: " + fullName);
        }
        else {
            ArrayList<Object> objs = PlistParser.toArrayList(root);
            Log.d(TAG, "Successfully parsed plist. Contains " + objs.size() + " data.");
            return objs;
        }

        return null;
    }

    /**
     * Loads the path the same way parseArray does, but converts the result with toObject, so it
     * may be a List, Map, String, Boolean, Double, Integer or null.
     */
    public static Object parseFile(String fullName) {

        InputStream stream = null;
        Node root = null;
        try {
            if (fullName.startsWith("asset://")) {
                String file = fullName.substring("asset://".length());
                stream = AppKeys.getAssetManager().open(file);
            }
            else {
                String pp = fullName;

                if (pp.startsWith("file://")) {
                    fullName = fullName.substring("file://".length());
                    pp = fullName;
                    stream = new FileInputStream(pp);
                }
                else {
                    stream = new FileInputStream(pp);
                }
            }

            root = PlistParser.parseXml(stream);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            IOUtils.closeQuietly(stream);
        }

        if (root == null) {
            Log.e(TAG, "Failed to parse: " + fullName);
        }
        else {
            Object objs = PlistParser.toObject(root);
            Log.d(TAG, "Successfully parsed plist. Contains " + objs + " data.");
            return objs;
        }

        return null;
    }

    /**
     * Walks the tree depth first with an explicit stack instead of recursion. A node's children
     * are pushed onto the stack before the node itself is examined, so detaching the node
     * afterwards does not lose them. Every text node whose value is empty after trimming is
     * detached, and the count of removed nodes is returned.
     */
    public static int removeWhitespaceNodes(Node node) {
        ArrayList<Node> nodes = new ArrayList<Node>();
        nodes.add(node);

        int removedCount = 0;

        while (nodes.size() > 0) {
            Node n = nodes.remove(nodes.size() - 1);

            NodeList arr = n.getChildNodes();
            if (arr != null) {
                for (int i = 0, len = arr.getLength(); i < len; i += 1) {
                    nodes.add(arr.item(i));
                }
            }

            if (n.getNodeName().equalsIgnoreCase("#text")) {
                String value = n.getNodeValue();
                if (value == null) {
                    value = "";
                }

                value = value.trim();

                if (value.length() == 0) {
                    Node parent = n.getParentNode();
                    parent.removeChild(n);
                    removedCount += 1;
                }
            }
        }

        return removedCount;
    }

    private static ArrayList<Object> flattenStrings(Node node) {
        ArrayList<Node> nodes = new ArrayList<Node>();
        nodes.add(node);

        ArrayList<Object> strings = new ArrayList<Object>();
        int removedCount = 0;

        while (nodes.size() > 0) {
            Node n = nodes.remove(nodes.size() - 1);

            NodeList arr = n.getChildNodes();
            if (arr != null) {
                for (int i = 0, len = arr.getLength(); i < len; i += 1) {
                    Node child = arr.item(i);
                    if (child.getNodeName().equalsIgnoreCase("string")) {
                        Node textNode = child.getFirstChild();
                        String value = textNode.getNodeValue();
                        strings.add(value);
                    }
                    else {
                        ArrayList<Object> subarr = new ArrayList<Object>();
                        strings.add(subarr);
                        Node arrChild = arr.item(i);
                        nodes.add(arrChild);
                    }
                }
            }

            if (n.getNodeName().equalsIgnoreCase("#text")) {
                String value = n.getNodeValue();
                if (value == null) {
                    value = "";
                }

                value = value.trim();

                if (value.length() == 0) {
                    Node parent = n.getParentNode();
                    parent.removeChild(n);
                    removedCount += 1;
                }
            }
        }

        return strings;
    }

    /**
     * Recursively converts one value element. Any element name it does not handle, such as date or
     * data, yields null, and null values are left out of their enclosing list or map rather than
     * stored.
     */
    public static Object toObject(Node node) {
        String type = node.getNodeName();
        Object result = null;
        if (type.equals("array")) {
            ArrayList<Object> arr = new ArrayList<Object>();
            NodeList children = node.getChildNodes();
            for (int i = 0, len = children.getLength(); i < len; i += 1) {
                Node child = children.item(i);
                Object obj = PlistParser.toObject(child);
                if (obj != null) {
                    arr.add(obj);
                }
            }

            result = arr;
        }
        else if (type.equals("dict")) {
            Map<String, Object> dict = new HashMap<String, Object>();
            NodeList children = node.getChildNodes();

            // Children alternate key then value, so the index steps by two, and a non-key element
            // in a key position throws. A dict holding key n followed by integer 3 becomes the map
            // {n=3}.
            for (int i = 0, len = children.getLength(); i < len; i += 2) {
                Node key = children.item(i);
                Node value = children.item(i + 1);
                if (!key.getNodeName().equals("key")) {
                    throw new RuntimeException("expected key instead got " + key.getNodeName());
                }

                String keyName = key.getFirstChild().getNodeValue();
                Object val = PlistParser.toObject(value);
                if (val != null) {
                    dict.put(keyName, val);
                }
            }

            result = dict;
        }
        else if (type.equals("string")) {
            // An empty string element has no text child and becomes null, so it is left out of its
            // parent.
            Node textNode = node.getFirstChild();
            if (textNode == null) {
                result = null;
            }
            else {
                result = textNode.getNodeValue();
            }
        }
        else if (type.equals("true")) {
            result = new Boolean(true);
        }
        else if (type.equals("false")) {
            result = new Boolean(false);
        }
        else if (type.equals("real")) {
            Node textNode = node.getFirstChild();
            if (textNode == null) {
                result = null;
            }
            else {
                String val = textNode.getNodeValue();
                result = Double.parseDouble(val);
            }
        }
        else if (type.equalsIgnoreCase("integer")) {
            Node textNode = node.getFirstChild();
            if (textNode == null) {
                result = null;
            }
            else {
                String val = textNode.getNodeValue();
                result = Integer.parseInt(val);
            }
        }

        return result;
    }

    /**
     * Converts the node's children into a list in document order, matching names
     * case-insensitively. String and key elements become their text, or "" when empty. Integer and
     * real become Integer and Double, or Integer -1 when empty. True and false become Booleans.
     * Every other element, dict and array included, becomes a nested list by recursion, so a dict
     * turns into a flat list of alternating keys and values: an array holding string a and a dict
     * with key k and true yields [a, [k, true]].
     */
    public static ArrayList<Object> toArrayList(Node node) {
        ArrayList<Object> newArray = new ArrayList<Object>();

        NodeList children = node.getChildNodes();
        if (children != null) {
            for (int i = 0, len = children.getLength(); i < len; i += 1) {
                Node child = children.item(i);
                String key = child.getNodeName();

                if (key.equalsIgnoreCase("string") || key.equalsIgnoreCase("key")) {
                    Node text = child.getFirstChild();
                    if (text == null) {
                        newArray.add("");
                    }
                    else {
                        newArray.add(text.getNodeValue());
                    }
                }
                else if (key.equalsIgnoreCase("integer")) {
                    Node text = child.getFirstChild();
                    if (text == null) {
                        newArray.add(-1);
                    }
                    else {
                        newArray.add(Integer.parseInt(text.getNodeValue()));
                    }
                }
                else if (key.equalsIgnoreCase("true")) {
                    newArray.add(new Boolean(true));
                }
                else if (key.equalsIgnoreCase("false")) {
                    newArray.add(new Boolean(false));
                }
                else if (key.equalsIgnoreCase("real")) {
                    Node text = child.getFirstChild();
                    if (text == null) {
                        newArray.add(-1);
                    }
                    else {
                        newArray.add(Double.parseDouble(text.getNodeValue()));
                    }
                }
                else {
                    ArrayList<Object> subArray = PlistParser.toArrayList(child);
                    newArray.add(subArray);
                }
            }
        }

        return newArray;
    }

}
