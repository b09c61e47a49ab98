/*
 * Parses a page from a URL, an HTML string or a file into an HtmlCleaner tag tree, then looks up
 * elements in it by tag name and class. Each constructor fills rootNode, and getLinksByClass
 * searches that tree.
 */
package com.symetix.main.huntandfish2011.activities.news;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class HtmlHelper {
    TagNode rootNode;

    public HtmlHelper(URL url) throws IOException
    {
        HtmlCleaner cleaner = new HtmlCleaner();
        rootNode = cleaner.clean(url);
    }

    public HtmlHelper(String html) throws IOException
    {
        HtmlCleaner cleaner = new HtmlCleaner();
        rootNode =cleaner.clean(html);
    }

    public HtmlHelper(File f) throws IOException
    {
        HtmlCleaner cleaner = new HtmlCleaner();
        rootNode =cleaner.clean(f);
    }

    /**
     * Searches the whole tree recursively for tags named nodename and keeps those whose class
     * attribute equals classTag exactly. An element with class "a b" does not match "a". Returns
     * an empty list when nothing matches.
     */
    public List<TagNode> getLinksByClass(String classTag, String nodename) {
        List<TagNode> links = new ArrayList<TagNode>();
        TagNode[] divs = rootNode.getElementsByName(nodename, true);
        for (int i = 0;divs!=null&&i<divs.length; i++) {
            String classType = divs[i].getAttributeByName("class");
            if (classType != null && classType.equals(classTag)) {
                    links.add(divs[i]);
            }
        }
        return links;
    }
}
