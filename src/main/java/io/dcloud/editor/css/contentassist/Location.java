package io.dcloud.editor.css.contentassist;

/**
 * The location of an offset inside a rule, and whether it lies in the arguments of a function.
 */
public class Location {

	private LocationType fLocationType;
	private boolean fInMethod;
	private String fMethodName;

	public Location(LocationType locationType) {
		fLocationType = locationType;
	}

	public LocationType getLocationType() {
		return fLocationType;
	}

	public void setLocationType(LocationType locationType) {
		fLocationType = locationType;
	}

	public boolean isInMethod() {
		return fInMethod;
	}

	public void setInMethod(boolean inMethod) {
		fInMethod = inMethod;
	}

	public void setMethodName(String methodName) {
		fMethodName = methodName;
	}
}
