/*
 * Holds one self-test result as four strings and lets generic data-object code read and write them
 * by property definition. The four static definitions act as keys: getPropertyValue and
 * setPropertyValue pick a field by matching the definition passed in against them.
 * createTestDocument turns a list of results into an XML document with one element per result.
 */
package com.torvibex.tool.test;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;

/**
 * The result of one self test: its category, its name and its value, with an optional description.
 */
public final class TestResult implements I_DataObject {

    /**
     * These instances are the keys. Both accessors compare by reference, so another definition
     * with the same name does not select a field and raises PropertyNotFoundException.
     */
    private static final DataPropertyDefinition categoryDef =
            new DataPropertyDefinition("Category", "c", "java.lang.String", false);
    private static final DataPropertyDefinition nameDef =
            new DataPropertyDefinition("Name", "n", "java.lang.String", false);
    private static final DataPropertyDefinition valueDef =
            new DataPropertyDefinition("Value", "v", "java.lang.String", false);
    private static final DataPropertyDefinition descriptionDef =
            new DataPropertyDefinition("Description", "d", "java.lang.String", false);
    /**
     * Lists the four definitions in the order they are exposed: category, name, value,
     * description.
     */
    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {categoryDef, nameDef, valueDef, descriptionDef}, null, null);

    private String category;
    private String name;
    private String value;
    private String description;

    /** Creates a result. */
    public TestResult(String category, String name, String value) {
        this(category, name, value, null);
    }

    /** Creates a result with a description (may be null). */
    public TestResult(String category, String name, String value, String description) {
        this.category = category;
        this.name = name;
        this.value = value;
        this.description = description;
    }

    /** Creates a result from an initializer. */
    public TestResult(I_DataObjectInitializer initializer) throws Exception {
        // Fields start as null. Any field the initializer does not set stays null, and
        // createTestDocument then leaves out its element.
        initializer.setPropertyValues(this);
    }

    private static void add(Element parent, String tag, String text) {
        // A null text adds no element at all rather than an empty one. For example, a result built
        // with the three-argument constructor has no Description child.
        if (text != null) XMLDocuments.appendElement(parent, tag, text);
    }

    /**
     * Creates the XML document of results: a root "TestResults" with one "TestResult" element per result,
     * holding "Category", "Name", "TestResult" (the value) and, when set, "Description".
     */
    public static Document createTestDocument(List<TestResult> results) throws Exception {
        Document d = XMLDocuments.newDocument();
        Element root = XMLDocuments.appendElement(d, "TestResults", null);
        for (TestResult r : results) {
            Element e = XMLDocuments.appendElement(root, "TestResult", null);
            add(e, "Category", r.category);
            add(e, "Name", r.name);
            // The value is written under the tag "TestResult", the same name as its parent. So
            // each result element holds a nested TestResult element for its value.
            add(e, "TestResult", r.value);
            add(e, "Description", r.description);
        }
        return d;
    }

    /** {@inheritDoc} */
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** {@inheritDoc} */
    public void getPropertyValue(DataPropertyDefinition d, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // The checks run in order and the first match wins. A definition that matches none of the
        // four throws instead of setting nothing.
        if (d == categoryDef) setter.setString(category);
        else if (d == nameDef) setter.setString(name);
        else if (d == valueDef) setter.setString(value);
        else if (d == descriptionDef) setter.setString(description);
        else throw new PropertyNotFoundException(d);
    }

    /** {@inheritDoc} */
    public void setPropertyValue(DataPropertyDefinition d, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // The getter's string is stored as it is, and a null clears the field. A cleared
        // description is then left out of the XML.
        if (d == categoryDef) category = getter.getString();
        else if (d == nameDef) name = getter.getString();
        else if (d == valueDef) value = getter.getString();
        else if (d == descriptionDef) description = getter.getString();
        else throw new PropertyNotFoundException(d);
    }
}
