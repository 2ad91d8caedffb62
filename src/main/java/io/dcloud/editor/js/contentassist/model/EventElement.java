package io.dcloud.editor.js.contentassist.model;

/**
 * An event a component emits: a name and a description, like a value.
 */
public class EventElement extends ValueElement {
}
