/*
 * Handles tags that Android's Html parser passes to a custom handler. List items become lines
 * starting with a tab and a bullet, closing table rows and cells end with a line break, and script
 * content is cut out of the output using a marker string.
 */
package ru.ixdatix.tlum.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler{

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                output.append("\t" + "\u2022" + " ");
            } else {
                output.append("\n");
            }
        }

        if (tag.equalsIgnoreCase("tr") && !opening) {
            output.append("\n");
        }

        if(tag.equalsIgnoreCase("td") && !opening){
            output.append("\n");
        }

        // An opening script tag trims spaces, newlines and no-break spaces in front of the last
        // output character, then appends the marker. The closing tag deletes everything from the
        // marker to the end, dropping the script text; a marker found at index 0 is left in place.
        String labelCutting = "<labelCutting>";
        if(tag.startsWith("script")){
            if(opening){
                int iEnd = output.length() - 1;
                while (iEnd > 0 && (output.charAt(iEnd - 1) == '\n' || output.charAt(iEnd - 1) == ' ' || output.charAt(iEnd - 1) == '\u00A0')){
                    iEnd--;
                    output.delete(iEnd, iEnd + 1);
                }
                output.append(labelCutting);
            }else{
                int labelIndex = output.toString().indexOf(labelCutting);
                if (labelIndex > 0 && labelIndex < output.length()) {
                    output.delete(labelIndex, output.length());
                }
            }
        }


    }
}
