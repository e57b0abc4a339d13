package com.ibm.trl.acf.basefilter;

/**
 * A class for defining the basic rule creation ability.
 * It is used with the BaseFilter to hold
 * the rule specifications.
 */
class Rule {
    private String tag;
    private String attribute;
    private String attributeCriterion;
    private String value;
    private String valueCriterion;
    private String action;


    public Rule(String tag, String attribute, String attributeCriterion,
                String value, String valueCriterion, String action) {
        // Nulls become "" so BaseFilter can compare against Filter.EMPTY without null checks. Tag,
        // attribute and value are uppercased to match the uppercased input in BaseFilter.check;
        // criteria and action are kept as given.
        this.tag = checkNull(tag).toUpperCase();
        this.attribute = checkNull(attribute).toUpperCase();
        this.attributeCriterion = checkNull(attributeCriterion);
        this.value = checkNull(value).toUpperCase();
        this.valueCriterion = checkNull(valueCriterion);
        this.action = checkNull(action);
    }
    
    private String /*@ pure @*/ checkNull(String str) {
        return (str == null) ? "" : str;
    }
    
    public String /*@ pure @*/ getTag() {
        return tag;
    }
    
    public String /*@ pure @*/ getAttribute() {
        return attribute;
    }
      
    public String /*@ pure @*/ getAttributeCriterion() {
        return attributeCriterion;
    }
    
    public String /*@ pure @*/ getValue() {
        return value;
    }
      
    public String /*@ pure @*/ getValueCriterion() {
        return valueCriterion;
    }
    
    public String /*@ pure @*/ getAction() {
        return action;
    }
}
