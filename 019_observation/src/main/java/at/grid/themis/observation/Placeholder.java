/*
 * Parses placeholders of the form #!#element.attribute#!#, with an optional #n word index, out of
 * a template, fills each from a matching element and substitutes it back. Calls go in this order:
 * analyse, then setContent for each element, then apply.
 */
package at.grid.themis.observation;

import at.grid.cms.element.CmsElement;

import java.util.ArrayList;

/**
 *
 * Definition of place holders
 *  #!#<element name>.<attribute>#!# , e.g. #!#contact.name#!#
 * optionally followed by #<word number> to take a single word of the attribute value
 * 
 */
public class Placeholder {
    
    String fullCode;
    String base;
    String att;
    int word = 0;
    String content = null;
    
    public Placeholder setPlaceholder(String code) {
        fullCode = code;
        // Strips the three-character tags: "#!#contact.name#2#!#" becomes "contact.name#2", which
        // gives word 2, base "contact" and att "name".
        String withoutTag = code.substring(3,code.length()-3);
        String[] splitForWord = withoutTag.split("#");
        String[] splitCode = splitForWord[0].split("\\.");
        if (splitForWord.length>1) {
            word=Integer.parseInt(splitForWord[1]);
        }
        base = splitCode[0];
        att = splitCode[1];
        
        return this;
    }
    
    public static ArrayList<Placeholder> analyse(String template) {
        ArrayList<Placeholder> placeholders = new ArrayList<Placeholder>();
        int idx = 0;
        int nextIdx=template.indexOf("#!#",0);
        while (nextIdx >=0  ) { 
            // Each placeholder spans from an opening tag to the next tag, and scanning resumes
            // after that closing tag.
            int endIdx = template.indexOf("#!#",nextIdx+1);
            placeholders.add(new Placeholder().setPlaceholder(template.substring(nextIdx,endIdx+3)));
            nextIdx=template.indexOf("#!#",endIdx+1);
        }
        return placeholders;
    }

    public void setContent(CmsElement ele) {
        if (base.equals(ele.getElementcode())) {
            content = ele.getAttributeValue(att);
            // Word numbers count from 1; a number beyond the word count yields an empty string,
            // and 0 keeps the whole value.
            if (word>0) {
                String[] words = content.split(" ");
                if (words.length >= word) {
                    content=words[word-1];
                } else {
                    content = "";
                }
                
            }
        }
    } 
    
    public String apply(String template) {
        if (content!=null) {
            // Replaces every occurrence of the full code; without matching content, the template
            // is returned unchanged.
            return template.replace(fullCode, content);
        } else {
            return template;
        }
    }
}
