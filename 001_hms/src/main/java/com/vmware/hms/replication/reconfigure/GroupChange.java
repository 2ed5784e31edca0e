/*
 * Defines the records that describe one reconfiguration of a replication group. A base GroupChange
 * has a SimpleSettingsChange branch for single settings: name, RPO, retention policy, guest
 * quiescing, auto replication of new disks and its type, LWD encryption, network compression and
 * data sets replication. HbrServerChange and VmChange extend GroupChange directly. Each record
 * keeps its new setting in a value field, reachable both as a public field and through a getter
 * and setter, and inherits the dynamic type and properties of DynamicDataImpl. Every class
 * overrides toString with the same layout: a type tag, the dynamic type, the dynamic property
 * list, then its own fields, one per indented line.
 */
package com.vmware.hms.replication.reconfigure;

import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * The base toString prints only the inherited dynamic type and properties. Every subclass repeats
 * that block instead of calling super, so a change to the shared layout has to be made in each
 * class.
 */
public class GroupChange extends DynamicDataImpl  {
    /**
     * Every class here fixes serialVersionUID at 1L. Changing it in one class makes earlier
     * Java-serialized forms of that class unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * SimpleSettingsChange adds no fields, so its output matches the base except for the type tag.
     * An instanceof SimpleSettingsChange test is true for the single-setting records and false for
     * HbrServerChange and VmChange.
     */
    public static class SimpleSettingsChange extends GroupChange  {
        private static final long serialVersionUID = 1L;

        @Override
        public String toString() {
            // 80 is only the starting capacity, and the builder grows when the dynamic properties
            // make the text longer.
            StringBuilder objString = new StringBuilder(80);
            objString.append("(hms.SimpleSettingsChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                // Every element except the last gets a trailing comma. With three properties,
                // indices 0 and 1 end in "," and index 2 ends with just a newline.
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    // String concatenation turns a null element into the text "null" instead of
                    // throwing. The element's text then goes through StringUtil.indent with the
                    // flag true, the same as every list element in this file.
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            objString.append("\n}");
            return objString.toString();
        }
    }

    public static class NameChange extends SimpleSettingsChange  {
        private static final long serialVersionUID = 1L;

        /**
         * The no-arg constructor leaves value null. toString then prints "value = null", because
         * StringBuilder.append writes "null" for a null String.
         */
        public NameChange() {
        }

        /**
         * This is a simple wrapping constructor.
         *
         * @param value
         */
        public NameChange(String value) {
            // The given string is stored without any check, and null or empty names are accepted.
            this.value = value;
        }

        /**
         * The new name
         */
        public String value;

        /**
         * The getter and the public field share the same storage. toString reads through the
         * getter, so a subclass that overrides getValue changes what is printed.
         */
        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Starting capacity is 120, more than the base's 80, to leave room for the value line.
            // For a name of "vm1", a dynamic type T and no properties, the result is
            // "(hms.NameChange) {\n   dynamicType = T,\n   dynamicProperty = null,\n   value =
            // vm1\n}".
            StringBuilder objString = new StringBuilder(120);
            objString.append("(hms.NameChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            // The comma that closes the dynamicProperty block is written here only because a value
            // line follows. In the base and VmChange output, the block ends directly with "\n}".
            objString.append(",\n");
            objString.append("   ");
            objString.append("value = ");
            objString.append(this.getValue());
            objString.append("\n}");
            return objString.toString();
        }
    }

    /**
     * RpoChange holds the new RPO as an int. The no-arg constructor leaves it at 0, which prints
     * as "value = 0".
     */
    public static class RpoChange extends SimpleSettingsChange  {
        private static final long serialVersionUID = 1L;

        public RpoChange() {
        }

        /**
         * This is a simple wrapping constructor.
         *
         * @param value
         */
        public RpoChange(int value) {
            // The value is stored with no range check, so zero and negative numbers are accepted
            // as given.
            this.value = value;
        }

        /**
         * The new rpo time.
         */
        public int value;

        public int getValue() {
            return this.value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder objString = new StringBuilder(120);
            objString.append("(hms.RpoChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            objString.append(",\n");
            objString.append("   ");
            objString.append("value = ");
            // The int goes through StringBuilder.append(int) without indenting, so 15 prints as
            // "value = 15".
            objString.append(this.getValue());
            objString.append("\n}");
            return objString.toString();
        }
    }

    /**
     * RetentionPolicyChange holds a Group.RetentionPolicy object rather than a primitive, so its
     * value line may span several lines of the policy's own text.
     */
    public static class RetentionPolicyChange extends SimpleSettingsChange  {
        private static final long serialVersionUID = 1L;

        public RetentionPolicyChange() {
        }

        /**
         * This is a simple wrapping constructor.
         *
         * @param value
         */
        public RetentionPolicyChange(Group.RetentionPolicy value) {
            // The constructor keeps the reference it is given, so later changes made through that
            // reference show up in this record.
            this.value = value;
        }

        /**
         * The new retention policy.
         */
        public Group.RetentionPolicy value;

        public Group.RetentionPolicy getValue() {
            return this.value;
        }

        public void setValue(Group.RetentionPolicy value) {
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder objString = new StringBuilder(120);
            objString.append("(hms.RetentionPolicyChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            objString.append(",\n");
            objString.append("   ");
            objString.append("value = ");
            // Null is tested here because the other branch concatenates and indents the policy's
            // text. An absent policy prints "value = null", the same as the String-valued records.
            if (this.getValue() == null) {
                objString.append("null");
            } else {
                // indent is called with false here, unlike the true used for list elements,
                // because the policy stands alone rather than inside the bracketed list.
                objString.append(StringUtil.indent("" + (this.getValue()), false));
            }
            objString.append("\n}");
            return objString.toString();
        }
    }

    /**
     * QuiesceGuestChange holds a boolean, and the no-arg constructor leaves it false.
     */
    public static class QuiesceGuestChange extends SimpleSettingsChange  {
        private static final long serialVersionUID = 1L;

        public QuiesceGuestChange() {
        }

        /**
         * This is a simple wrapping constructor.
         *
         * @param value
         */
        public QuiesceGuestChange(boolean value) {
            this.value = value;
        }

        /**
         * The new setting for 'quiesce guest'.
         */
        public boolean value;

        /**
         * Boolean records read through isValue, while HbrServerChange reads its boolean through
         * getScaleOut.
         */
        public boolean isValue() {
            return this.value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder objString = new StringBuilder(120);
            objString.append("(hms.QuiesceGuestChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            objString.append(",\n");
            objString.append("   ");
            objString.append("value = ");
            // append(boolean) writes "true" or "false" without indenting.
            objString.append(this.isValue());
            objString.append("\n}");
            return objString.toString();
        }
    }

    /**
     * AutoReplicateNewDisksChange holds a boolean and defaults to false when built with no
     * arguments.
     */
    public static class AutoReplicateNewDisksChange extends SimpleSettingsChange  {
        private static final long serialVersionUID = 1L;

        public AutoReplicateNewDisksChange() {
        }

        /**
         * This is a simple wrapping constructor.
         *
         * @param value
         */
        public AutoReplicateNewDisksChange(boolean value) {
            this.value = value;
        }

        /**
         * The new setting for 'auto replicate new disks'
         */
        public boolean value;

        public boolean isValue() {
            return this.value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder objString = new StringBuilder(120);
            objString.append("(hms.AutoReplicateNewDisksChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            objString.append(",\n");
            objString.append("   ");
            objString.append("value = ");
            objString.append(this.isValue());
            objString.append("\n}");
            return objString.toString();
        }
    }

    /**
     * AutoReplicateNewDisksTypeChange holds its setting as free text: any string, null included,
     * is stored unchecked and printed directly.
     */
    public static class AutoReplicateNewDisksTypeChange extends SimpleSettingsChange  {
        private static final long serialVersionUID = 1L;

        public AutoReplicateNewDisksTypeChange() {
        }

        /**
         * This is a simple wrapping constructor.
         *
         * @param value
         */
        public AutoReplicateNewDisksTypeChange(String value) {
            // The constructor stores the string unchanged; no list of accepted types is checked
            // here.
            this.value = value;
        }

        /**
         * The new setting for 'auto replicate new disks type'
         */
        public String value;

        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder objString = new StringBuilder(120);
            objString.append("(hms.AutoReplicateNewDisksTypeChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            objString.append(",\n");
            objString.append("   ");
            objString.append("value = ");
            // A null type prints as "value = null" through StringBuilder's handling of a null
            // String.
            objString.append(this.getValue());
            objString.append("\n}");
            return objString.toString();
        }
    }

    /**
     * HbrServerChange extends GroupChange directly, not SimpleSettingsChange. It is the only
     * record with two fields: a server reference and a scaleOut flag.
     */
    public static class HbrServerChange extends GroupChange  {
        private static final long serialVersionUID = 1L;

        public HbrServerChange() {
        }

        /**
         * This is a simple wrapping constructor.
         *
         * @param value
         * @param scaleOut
         */
        public HbrServerChange(ManagedObjectReference value, boolean scaleOut) {
            // The constructor sets both fields together. The no-arg constructor leaves value null
            // and scaleOut false.
            this.value = value;
            this.scaleOut = scaleOut;
        }

        /**
         * The new server moref.
         */
        public ManagedObjectReference value;

        public ManagedObjectReference getValue() {
            return this.value;
        }

        public void setValue(ManagedObjectReference value) {
            this.value = value;
        }

        /**
         * Unlike value, scaleOut is private, so callers reach it only through getScaleOut and
         * setScaleOut.
         */
        private boolean scaleOut;

        public boolean getScaleOut() {
            return this.scaleOut;
        }

        public void setScaleOut(boolean scaleOut) {
            this.scaleOut = scaleOut;
        }

        @Override
        public String toString() {
            // A capacity of 160 leaves room for two field lines after the shared block.
            StringBuilder objString = new StringBuilder(160);
            objString.append("(hms.HbrServerChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            objString.append(",\n");
            objString.append("   ");
            objString.append("value = ");
            // A null reference prints "value = null". Otherwise the reference's text is indented
            // with false, like the retention policy.
            if (this.getValue() == null) {
                objString.append("null");
            } else {
                objString.append(StringUtil.indent("" + (this.getValue()), false));
            }
            // Field lines are separated by ",\n" and only the last ends with "\n}". With a null
            // server and scaleOut true, the tail is ",\n   value = null,\n   scaleOut = true\n}".
            objString.append(",\n");
            objString.append("   ");
            objString.append("scaleOut = ");
            objString.append(this.getScaleOut());
            objString.append("\n}");
            return objString.toString();
        }
    }

    /**
     * LwdEncryptionChange holds a boolean, false by default, printed through isValue as "true" or
     * "false".
     */
    public static class LwdEncryptionChange extends SimpleSettingsChange  {
        private static final long serialVersionUID = 1L;

        public LwdEncryptionChange() {
        }

        /**
         * This is a simple wrapping constructor.
         *
         * @param value
         */
        public LwdEncryptionChange(boolean value) {
            // The constructor stores the flag as given; both true and false describe a change,
            // since no value means "unchanged".
            this.value = value;
        }

        /**
         * The new setting for LWD encryption.
         */
        public boolean value;

        public boolean isValue() {
            return this.value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder objString = new StringBuilder(120);
            objString.append("(hms.LwdEncryptionChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            objString.append(",\n");
            objString.append("   ");
            objString.append("value = ");
            objString.append(this.isValue());
            objString.append("\n}");
            return objString.toString();
        }
    }

    /**
     * NetCompressionChange holds a boolean, false by default, printed through isValue.
     */
    public static class NetCompressionChange extends SimpleSettingsChange  {
        private static final long serialVersionUID = 1L;

        public NetCompressionChange() {
        }

        /**
         * This is a simple wrapping constructor.
         *
         * @param value
         */
        public NetCompressionChange(boolean value) {
            this.value = value;
        }

        /**
         * The new setting for network compression.
         */
        public boolean value;

        public boolean isValue() {
            return this.value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder objString = new StringBuilder(120);
            objString.append("(hms.NetCompressionChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            objString.append(",\n");
            objString.append("   ");
            objString.append("value = ");
            objString.append(this.isValue());
            objString.append("\n}");
            return objString.toString();
        }
    }

    /**
     * DataSetsReplicationChange holds a boolean, false by default, printed through isValue.
     */
    public static class DataSetsReplicationChange extends SimpleSettingsChange  {
        private static final long serialVersionUID = 1L;

        public DataSetsReplicationChange() {
        }

        /**
         * This is a simple wrapping constructor.
         *
         * @param value
         */
        public DataSetsReplicationChange(boolean value) {
            this.value = value;
        }

        /**
         * The new setting for 'data sets replication'.
         */
        public boolean value;

        public boolean isValue() {
            return this.value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder objString = new StringBuilder(120);
            objString.append("(hms.DataSetsReplicationChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            objString.append(",\n");
            objString.append("   ");
            objString.append("value = ");
            objString.append(this.isValue());
            objString.append("\n}");
            return objString.toString();
        }
    }

    /**
     * VmChange extends GroupChange directly and adds no fields. Its output differs from the base
     * only in the "(hms.VmChange)" tag.
     */
    public static class VmChange extends GroupChange  {
        private static final long serialVersionUID = 1L;

        @Override
        public String toString() {
            StringBuilder objString = new StringBuilder(80);
            objString.append("(hms.VmChange) {\n");
            objString.append("   ");
            objString.append("dynamicType = ");
            objString.append(this.getDynamicType());
            objString.append(",\n");
            objString.append("   ");
            objString.append("dynamicProperty = ");
            if (this.getDynamicProperty() != null) {
                objString.append("(vmodl.DynamicProperty) [\n");
                for (int i = 0; i < this.getDynamicProperty().length; i++) {
                    objString.append("      ");
                    objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                    if (i < this.getDynamicProperty().length - 1) {
                        objString.append(",");
                    }
                    objString.append("\n");
                }
                objString.append("   ");
                objString.append("]");
            } else {
                objString.append("null");
            }
            objString.append("\n}");
            return objString.toString();
        }
    }

    @Override
    public String toString() {
        // With a dynamic type T and no properties, the output is "(hms.GroupChange) {\n
        // dynamicType = T,\n   dynamicProperty = null\n}", with no comma after the property block
        // because no field line follows.
        StringBuilder objString = new StringBuilder(80);
        objString.append("(hms.GroupChange) {\n");
        objString.append("   ");
        objString.append("dynamicType = ");
        objString.append(this.getDynamicType());
        objString.append(",\n");
        objString.append("   ");
        objString.append("dynamicProperty = ");
        if (this.getDynamicProperty() != null) {
            objString.append("(vmodl.DynamicProperty) [\n");
            for (int i = 0; i < this.getDynamicProperty().length; i++) {
                objString.append("      ");
                // List elements are indented the same way as in every subclass, so output from the
                // base and the subclasses lines up when nested.
                objString.append(StringUtil.indent("" + (this.getDynamicProperty()[i]), true));
                if (i < this.getDynamicProperty().length - 1) {
                    objString.append(",");
                }
                objString.append("\n");
            }
            objString.append("   ");
            objString.append("]");
        } else {
            objString.append("null");
        }
        objString.append("\n}");
        return objString.toString();
    }
}
