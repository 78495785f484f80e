// Stand-in for the token SDK's data field placeholders (stubs/): the real SDK can't be had here.
package engine.token.text.fields.placeholders;

/**
 * The template placeholders of the eight data fields, in order.
 */
public final class DataFieldPlaceholders
{
    public static final String[] PLACEHOLDERS = {"%_DataField1_%", "%_DataField2_%", "%_DataField3_%",
            "%_DataField4_%", "%_DataField5_%", "%_DataField6_%", "%_DataField7_%", "%_DataField8_%"};
}
