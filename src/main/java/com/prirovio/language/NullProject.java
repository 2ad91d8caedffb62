package com.prirovio.language;

/**
 * Stands for no project, as for a file opened on its own.
 */
public class NullProject extends Project {

	public NullProject() {
		super((String) null);
	}

	@Override
	public boolean isNull() {
		return true;
	}
}
