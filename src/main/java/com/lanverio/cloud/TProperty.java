/*
 * Holds a name paired with a value of any type, set by the constructor and changeable later
 * through the setters.
 */
package com.lanverio.cloud;

public class TProperty {
		
    private	String sName;
    private	Object object;
    
    public String getName() {
		return sName;
	}

	public void setName(String Name) {
		this.sName = Name;
	}
	
	public Object getObject() {
		return object;
	}
	
	public void setObject(Object aObject) {
		this.object = aObject;
	}

	public TProperty(String Name , Object value)
	{
		sName = Name;
		object = value;
	}
}
