/*
 * Reads a dictionary text from a RandomItemInput and turns it into an array of MIFObjectDefinition
 * objects. The text starts at a given offset and ends at the first '.' or at the end of input.
 * load cuts the text into pieces shaped like "{items}name", and parseItemDefinitions turns each
 * items string into MIFItemDefinition objects. Definitions are built in order, so an 'o' item can
 * only link to a definition built before it. Name lookups ignore case and return the first match.
 */
package com.torvibex.toolx.image.ext.erdas;

import com.torvibex.tool.Strings;
import com.torvibex.tool.itemio.RandomItemInput;

import java.util.ArrayList;

final class MIFDictionary {
    private MIFObjectDefinition[] definitions;

    private MIFDictionary(final MIFObjectDefinition[] definitions){
        this.definitions = definitions;
    }

    /**
     * Scans in array order and returns the first definition whose name matches ignoring case, or
     * null when none does.
     */
    final MIFObjectDefinition findDefinition(final String name){
        for(final MIFObjectDefinition definition : definitions){
            if(definition.getName().equalsIgnoreCase(name)) return definition;
        }
        return null;
    }

    // Search in the first count definitions only
    private static MIFObjectDefinition findDefinition(
            final MIFObjectDefinition[] definitions,final int count,final String name){
        // load passes the index of the definition being built, so this loop never reaches slots
        // that are still null.
        for(int i=0;i<count;i++){
            if(definitions[i].getName().equalsIgnoreCase(name)) return definitions[i];
        }
        return null;
    }

    /**
     * Each item reads as: decimal scan path, ':', optional '*' or 'p' modifier, one-character
     * type, then type extras, then the item name ending in ','. For 'e' the extras are a count,
     * ':' and that many comma-terminated values; for 'o' they are a comma-terminated object name.
     */
    private static MIFItemDefinition[] parseItemDefinitions(
            final String data,final MIFObjectDefinition[] definitions,final int count){
        final ArrayList<MIFItemDefinition> al = new ArrayList<MIFItemDefinition>(20);
        int index = 0;
        // Example: "1:lname," gives scan path 1, no modifier, type "l" and name "name", and leaves
        // index at 8, the data length, so the loop ends; empty data yields an empty array.
        while(index<data.length()){
            int index0 = index;
            // First we read the scan path
            index = data.indexOf(':',index0);
            // Without a ':' indexOf returns -1 and substring throws, so malformed text fails here.
            int scanPath = Integer.parseInt(data.substring(index0,index));
            // Now we have a modifier or not (noted with * or p)
            String modifier = null;
            index++;
            if(data.charAt(index)=='*'){
                modifier = "*"; index++;
            }
            else if(data.charAt(index)=='p'){
                modifier = "p"; index++;
            }
            // Now we have the itemtype (one character)
            String itemType = ""+data.charAt(index); index++;
            // Here we read the enum type if needed
            MIFEnumData enumData = null;
            if(itemType.equals("e")){
                final int index1 = data.indexOf(':',index);
                final int enumCount = Integer.parseInt(data.substring(index,index1));
                index = index1+1;
                // Every enum value is followed by a comma, so the count cannot exceed the remaining data
                if(enumCount<0||enumCount>data.length()-index){
                    throw new RuntimeException("MIFDictionary : Invalid enum count "+enumCount);
                }
                final String[] enumData0 = new String[enumCount];
                for(int i=0;i<enumCount;i++){
                    int index1_ = index;
                    while(data.charAt(index1_)!=',') index1_++;
                    enumData0[i] = data.substring(index,index1_);
                    index = index1_+1; // Not counting the comma
                }
                enumData = new MIFEnumData(enumData0);
            }
            // Here we read the object definition if needed
            MIFObjectDefinition objectDefinition = null;
            // The object named here must come earlier in the dictionary; an unknown or later name
            // throws.
            if(itemType.equals("o")){
                int index1 = index;
                while(data.charAt(index1)!=',') index1++; // Now index1 is at the end of the type we need
                final String otherType = data.substring(index,index1);
                index = index1+1;
                objectDefinition = findDefinition(definitions,count,otherType);
                if(objectDefinition==null){
                    throw new RuntimeException("MIFDictionary : Other object '"+otherType+"' not found");
                }
            }
            if(itemType.equals("x")){
                // Item-type 'x' is not supported
                throw new RuntimeException("MIFDictionary : MIF item-type 'x' has not been implemented for parsing");
            }
            int index1 = index;
            while(data.charAt(index1)!=',') index1++; // Now index1 is at the comma position
            final String name = data.substring(index,index1);
            index = index1+1;
            // For "1:e2:a,b,c," code is that whole text, with enum values "a" and "b" and name
            // "c".
            final String code = data.substring(index0,index);
            al.add(new MIFItemDefinition(code,scanPath,modifier,itemType,enumData,name,objectDefinition));
        }
        final MIFItemDefinition[] mifItemDefinitions = new MIFItemDefinition[0];
        return al.toArray(mifItemDefinitions);
    }

    final static MIFDictionary load(final RandomItemInput input,final long offset)throws Exception{
        input.seek(offset);
        final StringBuilder buffer = new StringBuilder(1000); int c;
        while((c=input.read())>=0&&c!='.') buffer.append((char)c);
        final String[] paren = Strings.split(buffer.toString(),",","{","}","");
        // We get paren.length-1 effective definitions
        int count = paren.length-1;
        final MIFObjectDefinition[] definitions = new MIFObjectDefinition[count];
        for(int i=0;i<count;i++){
            final String paren_i = paren[i];
            // The last '}' separates the item text, which begins after the leading '{', from the
            // object name that follows it.
            final int index = paren_i.lastIndexOf("}");
            final String name = paren_i.substring(index+1);
            final String itemData = paren_i.substring(1,index);
            final MIFItemDefinition[] itemDefinitions = parseItemDefinitions(itemData,definitions,i);
            definitions[i] = new MIFObjectDefinition(name,itemDefinitions);
        }
        return new MIFDictionary(definitions);
    }
}
