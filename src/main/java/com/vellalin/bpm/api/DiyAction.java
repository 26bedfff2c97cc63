/*
 * Holds an action type's key, display name and sort number, set once by the constructor and
 * returned unchanged by the IActionType getters.
 */
package com.vellalin.bpm.api;

public class DiyAction implements IActionType{
    private String key;
    private String name;
    private int sn;

    public DiyAction(String key,String name,int sn){
        this.key=key;
        this.name=name;
        this.sn=sn;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getSn() {
        return sn;
    }
}
