/*
 * Wraps a conjunction node. A null node marks an empty concept, which toString prints as {}.
 */
package com.zaldatix.cogtech.crl;

public class Concept {
    protected ConditionConjunction conceptNode;

    public Concept(ConditionConjunction node) {
        this.conceptNode = node;
    }

    @Override
    public String toString() {
        if(conceptNode == null) {
            return "{}";
        }
        return conceptNode.getContentString();
    }
}
