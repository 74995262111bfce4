/*
 * Stores patterns in a character trie and finds the pattern that matches a whole query string. The
 * root comes from the public constructor. addIndicator walks or extends one child per character.
 * getIndicator walks the same children recursively, trying the literal character, then the '?'
 * child, then falling back to a '*' child. Each node created during an insertion carries that
 * insertion's id, name, string and auxId, so a node whose stored string length equals its depth
 * ends an added pattern.
 */
package com.dordalio.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Indicator {
        
    /**
     * Matches exactly one query character.
     */
    public static final char ONE_CHAR_WILDCARD = '?';        
    /**
     * Matches one or more remaining query characters; the search returns this node without
     * descending below it.
     */
    public static final char ANY_NUMBER_CHAR_WILDCARD = '*';
        
    private Integer indicatorId;
    private String indicatorName;
    private String indicator;
    private Integer auxId;
    private char nodeCharacter;
    private Map<Character, Indicator> childs;
    
    public Indicator() {                
    }

    private Indicator(char nodeCharacter, Integer indicatorId, String indicatorName, String indicator, Integer auxId) {        
        this.nodeCharacter = nodeCharacter;                
        this.indicatorId = indicatorId;
        this.indicatorName = indicatorName;
        this.indicator = indicator;
        this.auxId = auxId;
    }

    /**
     * A null indicator or id, or an empty string, adds nothing. Adding a string again overwrites
     * its end node's data.
     */
    public void addIndicator(Integer indicatorId, String indicatorName, String indicator, Integer auxId) {
        
        if(indicator == null || indicatorId == null) {
            return;
        }
        
        Indicator node = this;
        
        for(int indicatorIndex = 0; indicatorIndex < indicator.length(); indicatorIndex++) {

            char character = indicator.charAt(indicatorIndex);
            
            if(node.hasChild(character)) {
                node = node.getChild(character);
                // Only the last character overwrites an existing node, so adding "a" after "ab"
                // relabels the shared node, while adding "ab" after "a" leaves it as is.
                if(indicatorIndex == indicator.length() - 1) {
                    node.setIndicatorId(indicatorId);                    
                    node.setIndicatorName(indicatorName);
                    node.setIndicator(indicator);
                    node.setAuxId(auxId);
                }                
            }
            else {    
                Indicator childNode = new Indicator(character, indicatorId, indicatorName, indicator, auxId);
                node.addChild(character, childNode);
                node = childNode;   
            }            
        }
    }

    public Indicator getIndicator(String indicator) {
        return getIndicator(this, indicator, 0);
    }

    /**
     * Returns null once beginIndex reaches the query length, so a match is reported only while the
     * last character is consumed. Example with "ab" and "a*" added: "ab" ends at the b node; "ac"
     * has no c or ? child under a, so the a* node is returned; "abd" fails below b and falls back
     * to a*.
     */
    private Indicator getIndicator(Indicator node, String indicator, Integer beginIndex) {
        
        if(node == null || indicator == null) {
            return null;
        }
        
        int indicatorIndex = beginIndex;
        
        if(indicatorIndex < indicator.length()){

            char character = indicator.charAt(indicatorIndex);
            Indicator child;
            List<Indicator> nodes = new ArrayList<Indicator>();

            if(node.hasChild(character)) {
                child = node.getChild(character);
                
                // A stored length equal to both the query length and the depth means this child
                // ends a pattern at the query's end.
                if(child.getIndicatorLength() == indicator.length() && child.getIndicatorLength() == indicatorIndex + 1) {
                    return child;
                }
                
                nodes.add(child);
            }

            if(node.hasChild(ONE_CHAR_WILDCARD)) {
                child = node.getChild(ONE_CHAR_WILDCARD);
                
                if(child.getIndicatorLength() == indicator.length() && child.getIndicatorLength() == indicatorIndex + 1) {
                    return child;
                }
                
                nodes.add(child);                
            }

            Indicator anyNumberCharWildcardNode = null;

            if(node.hasChild(ANY_NUMBER_CHAR_WILDCARD)) {
                anyNumberCharWildcardNode = node.getChild(ANY_NUMBER_CHAR_WILDCARD);
            }

            if(nodes.isEmpty()) {
                return anyNumberCharWildcardNode;
            }

            Indicator tmpIndicator;

            // A deeper match not ending in '*' returns at once, literal before '?'; a deeper '*'
            // node replaces this level's fallback.
            for(Indicator tmpNode:nodes) {
                tmpIndicator = getIndicator(tmpNode, indicator, indicatorIndex + 1);
                if(tmpIndicator != null) {
                    if(tmpIndicator.getNodeCharacter() != ANY_NUMBER_CHAR_WILDCARD) {
                        return tmpIndicator;
                    }
                    else {
                        anyNumberCharWildcardNode = tmpIndicator;
                    }
                }
            }
            
            return anyNumberCharWildcardNode;
        }
        
        return null;
    }
    
    private void addChild(char nodeCharacter, Indicator indicator) {

        if(childs == null) {
            childs = new HashMap<Character, Indicator>();
        }

        childs.put(nodeCharacter, indicator);
    }

    private Indicator getChild(char nodeCharacter) {

        if(childs != null) {
            return childs.get(nodeCharacter);
        }        
        
        return null;
    }

    private boolean hasChild(char nodeCharacter) {
        
        if(childs != null) {
            return childs.containsKey(nodeCharacter);
        }
        
        return false;
    }    

    /**
     * Zero for the root; getIndicator compares this against depth and query length.
     */
    public int getIndicatorLength() {        

        if(indicator != null) {
            return indicator.length();
        }
        
        return 0;
    }

    private void setIndicatorId(Integer indicatorId) {
        this.indicatorId = indicatorId;
    }

    public Integer getIndicatorId() {
        return indicatorId;
    }

    private void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    private void setIndicator(String indicator) {        
        this.indicator = indicator;
    }

    public String getIndicator() {
        return indicator;
    }

    private void setAuxId(Integer auxId) {        
        this.auxId = auxId;
    }

    public Integer getAuxId() {
        return auxId;
    }

    private char getNodeCharacter() {
        return nodeCharacter;
    }
}
