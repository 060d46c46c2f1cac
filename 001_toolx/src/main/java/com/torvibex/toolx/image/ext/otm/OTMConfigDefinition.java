package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Strings;

/**
 *   The definition of a configurable value.
 */
public final class OTMConfigDefinition
{
   /** The type of the value a simple text.*/
   public static final int TYPE_TEXT = 0;

   /** The type of the value an integer number.*/
   public static final int TYPE_NUMBER = 1;

   /** The type of the value a URL.*/
   public static final int TYPE_URL = 2;

   /** The type of the value a double number.*/
   public static final int TYPE_DOUBLE = 3;

   /** The type of the value a URL to a map.*/
   public static final int TYPE_IMAGE = 4;

   /** The type of the value a boolean value. */
   public static final int TYPE_BOOLEAN = 5;

   /** The type of the value a choice from among three possible values.*/
   public static final int TYPE_3CHOICES = 6;

   /** The name of the definition.*/
   private String name;

   /** The type of the value of the definition.*/
   private int type;

   /** The display name of the definition.*/
   private String displayName;

   /** The tool tip of the definition.*/
   private String tooltip;

   /** The default value of the definition.*/
   private Object defaultValue;

   /** The value of the definition.*/
   private Object value;

   /** <code>true</code> if the value is editable; <code>false</code> else.*/
   private boolean editable;

   /**
    *   Create the definition.
    *
    *   @param theName          the name of the definition
    *   @param theType          the type of the value of the definition
    *   @param theDisplayName   the display name of the definition
    *   @param theTooltip       the tool tip of the definition
    *   @param theDefaultValue  the default vale of the definition
    *   @param theEditable      <code>true</code> if the value is editable; <code>false</code> else
    */
   public OTMConfigDefinition(
      String theName, int theType, String theDisplayName, String theTooltip, Object theDefaultValue, boolean theEditable)
   {
      name = theName;
      type = theType;
      displayName = theDisplayName;
      tooltip = theTooltip;
      defaultValue = theDefaultValue;
      // The value starts as the default and may be replaced later through setValue.
      value = theDefaultValue;
      editable = theEditable;
   }

   /**
    *   Get the name of the definition.
    *
    *   @return  the name of the definition
    */
   public final String getName()
   {
      return name;
   }

   /**
    *   Get the type of the value of the definition.
    *
    *   @return  the type of the value of the definition
    */
   public final int getType()
   {
      return type;
   }

   /**
    *   Get the display name of the definition.
    *
    *   @return  the display name of the definition
    */
   public final String getDisplayName()
   {
      return displayName;
   }

   /**
    *   Get the tool tip of the definition.
    *
    *   @return  the tool tip of the definition
    */
   public final String getTooltip()
   {
      return tooltip;
   }

   /**
    *   Get the value of the definition.
    *
    *   @return  the value of the definition
    */
   public final Object getValue()
   {
      return value;
   }

   /**
    *   Set the value of the definition.
    *
    *   @param newValue  the new value
    */
   public final void setValue(Object newValue)
   {
      // The value is not checked against the declared type.
      value = newValue;
   }

   /**
    *   Return <code>true</code> if the value is editable; <code>false</code> else.
    *
    *   @return  <code>true</code> if the value is editable; <code>false</code> else
    */
   public final boolean isEditable()
   {
      return editable;
   }

   /**
    *   Return <code>true</code> if the definition is valid; <code>false</code> if it should be ignored.
    */
   public final boolean hasDefinition()
   {
      // Only null and empty strings count as missing. Any other value is valid, including Boolean
      // false or the number 0.
      if ( value == null )
      {
         return false;
      }
      else
      if ( value instanceof String )
      {
         String text = (String)value;
         if ( Strings.getLength(text) == 0 )
         {
            return false;
         }
      }
      return true;
   }

   /**
    *   Get the definition.
    *   Returns each value by name as "name=value".
    */
   public final String getDefinition()
   {
      // The value's string form is used, e.g. name "Levels" with value 5 gives "Levels=5". A null
      // value gives "Levels=null", so hasDefinition() should be checked first.
      return name+"="+value;
   }
}
