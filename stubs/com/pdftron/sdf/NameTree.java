// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.sdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSObject;
import com.tom_roush.pdfbox.cos.COSString;

import java.util.ArrayList;
import java.util.List;

/**
 * A name tree of the document's name dictionary (catalog /Names), for example the tree of embedded
 * files. Keys are byte strings kept in ascending byte order.
 */
public class NameTree {

    private final PDFDoc doc;
    private final COSDictionary root;

    private NameTree(PDFDoc doc, COSDictionary root) {
        this.doc = doc;
        this.root = root;
    }

    /**
     * @return the tree of the given name; it is not valid if the document has none
     */
    public static NameTree find(PDFDoc doc, String name) throws PDFNetException {
        COSDictionary names = namesDictionary(doc, false);
        COSBase tree = names == null ? null : names.getDictionaryObject(COSName.getPDFName(name));
        return new NameTree(doc, tree instanceof COSDictionary ? (COSDictionary) tree : null);
    }

    /**
     * @return the tree of the given name, created empty if the document has none
     */
    public static NameTree create(PDFDoc doc, String name) throws PDFNetException {
        NameTree found = find(doc, name);
        if (found.root != null) {
            return found;
        }
        COSDictionary tree = new COSDictionary();
        tree.setItem(COSName.NAMES, new COSArray());
        namesDictionary(doc, true).setItem(COSName.getPDFName(name), tree);
        return new NameTree(doc, tree);
    }

    public boolean isValid() throws PDFNetException {
        return root != null;
    }

    /**
     * Puts the value under the given key, replacing an entry with the same key.
     */
    public void put(byte[] key, Obj value) throws PDFNetException {
        if (root == null) {
            throw new PDFNetException("The name tree is not valid");
        }
        COSDictionary leaf = root;
        while (leaf.getDictionaryObject(COSName.KIDS) instanceof COSArray) {
            COSArray kids = (COSArray) leaf.getDictionaryObject(COSName.KIDS);
            COSDictionary chosen = null;
            for (int i = 0; i < kids.size(); i++) {
                COSBase kid = kids.getObject(i);
                if (!(kid instanceof COSDictionary)) {
                    continue;
                }
                chosen = (COSDictionary) kid;
                COSArray limits = chosen.getCOSArray(COSName.LIMITS);
                if (limits != null && limits.size() == 2 && limits.getObject(1) instanceof COSString
                        && compare(key, ((COSString) limits.getObject(1)).getBytes()) <= 0) {
                    break;
                }
            }
            if (chosen == null) {
                break;
            }
            widenLimits(chosen, key);
            leaf = chosen;
        }
        COSArray names = leaf.getCOSArray(COSName.NAMES);
        if (names == null) {
            names = new COSArray();
            leaf.setItem(COSName.NAMES, names);
        }
        COSBase stored = value.getCOSBase();
        int i = 0;
        for (; i + 1 < names.size(); i += 2) {
            COSBase existing = names.getObject(i);
            int order = existing instanceof COSString ? compare(key, ((COSString) existing).getBytes()) : 1;
            if (order == 0) {
                names.set(i + 1, stored);
                return;
            }
            if (order < 0) {
                break;
            }
        }
        names.add(i, new COSString(key));
        names.add(i + 1, stored);
        if (leaf != root) {
            widenLimits(leaf, key);
        }
    }

    /** @return an iterator over all key/value entries of the tree, in tree order */
    public DictIterator getIterator() throws PDFNetException {
        List<Obj[]> entries = new ArrayList<>();
        if (root != null) {
            collect(root, entries, 0);
        }
        return new DictIterator(entries);
    }

    private void collect(COSDictionary node, List<Obj[]> entries, int depth) {
        if (depth > 64) {
            return;
        }
        COSArray names = node.getCOSArray(COSName.NAMES);
        if (names != null) {
            for (int i = 0; i + 1 < names.size(); i += 2) {
                entries.add(new Obj[]{new Obj(doc, names.getObject(i)), new Obj(doc, names.getObject(i + 1))});
            }
        }
        COSArray kids = node.getCOSArray(COSName.KIDS);
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                COSBase kid = kids.getObject(i);
                if (kid instanceof COSDictionary) {
                    collect((COSDictionary) kid, entries, depth + 1);
                }
            }
        }
    }

    private static void widenLimits(COSDictionary node, byte[] key) {
        COSArray limits = node.getCOSArray(COSName.LIMITS);
        if (limits == null || limits.size() != 2) {
            return;
        }
        if (limits.getObject(0) instanceof COSString && compare(key, ((COSString) limits.getObject(0)).getBytes()) < 0) {
            limits.set(0, new COSString(key));
        }
        if (limits.getObject(1) instanceof COSString && compare(key, ((COSString) limits.getObject(1)).getBytes()) > 0) {
            limits.set(1, new COSString(key));
        }
    }

    private static int compare(byte[] first, byte[] second) {
        int length = Math.min(first.length, second.length);
        for (int i = 0; i < length; i++) {
            int difference = (first[i] & 0xff) - (second[i] & 0xff);
            if (difference != 0) {
                return difference;
            }
        }
        return first.length - second.length;
    }

    private static COSDictionary namesDictionary(PDFDoc doc, boolean create) throws PDFNetException {
        COSDictionary catalog = (COSDictionary) doc.getRoot().getCOSBase();
        COSBase names = catalog.getDictionaryObject(COSName.NAMES);
        if (names instanceof COSObject) {
            names = ((COSObject) names).getObject();
        }
        if (names instanceof COSDictionary) {
            return (COSDictionary) names;
        }
        if (!create) {
            return null;
        }
        COSDictionary created = new COSDictionary();
        catalog.setItem(COSName.NAMES, created);
        return created;
    }
}
