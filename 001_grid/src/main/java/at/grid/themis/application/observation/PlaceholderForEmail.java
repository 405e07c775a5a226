/*
 * Parses placeholders of the form #!#base.attribute#!# or #!#base.attribute#n#!# in an email
 * template and fills them from CMS elements. analyse returns one object per placeholder, and
 * setContent stores a value only when the element's code equals the base. apply then replaces
 * every occurrence of the full placeholder text.
 */
package at.grid.themis.application.observation;

import at.grid.cms.element.CmsElement;

import java.util.ArrayList;

public class PlaceholderForEmail {
    String fullCode;
    String base;
    String att;
    int word=0;

    String content=null;

    public PlaceholderForEmail setPlaceholder(String code){
        fullCode=code;
        // Strips the three-character markers: "#!#obs.title#2#!#" gives base "obs", attribute
        // "title" and word 2.
        String withoutTag=code.substring(3,code.length()-3);
        String[] splitForWord = withoutTag.split("#");
        String[] splitCode=splitForWord[0].split("\\.");
        if (splitForWord.length>1)
            word=Integer.parseInt(splitForWord[1]);
        base=splitCode[0];
        att=splitCode[1];
        return this;
    }


    public static ArrayList<PlaceholderForEmail> analyse(String template){
        ArrayList<PlaceholderForEmail> placeholders=new ArrayList<PlaceholderForEmail>();

        int idx=0;

        int nextIdx,endIdx;
        // Each opening marker is paired with the next marker, and the search resumes after the
        // closing one.
        for (nextIdx=template.indexOf("#!#",0);nextIdx>=0;
             nextIdx=template.indexOf("#!#",endIdx+1))
        {
            endIdx=template.indexOf("#!#",nextIdx+1);
            placeholders.add(new PlaceholderForEmail().setPlaceholder(template.substring(nextIdx,endIdx+3)));
        }


        return placeholders;
    }

    public void setContent(CmsElement ele){
        if (base.equals(ele.getElementcode())){
            content=ele.getAttributeValue(att);
            // word is 1-based: with the content "Main Street 5" and word 2 the result is "Street";
            // too few words give an empty string.
            if (word>0){
                String[] words=content.split(" ");
                if (words.length>=word){
                    content= words[word-1];
                }else{
                    content="";
                }
            }
        }

    }

    public String apply(String template){
        // When setContent never matched, the template is returned unchanged.
        if (content!=null)
            return template.replace(fullCode,content);
        else
            return template;
    }

}
