/*
 * Adds code-completion proposals for core-library entries, choosing which kinds by a bit mask
 * given at construction. When the class bit is set, each non-internal indexed type whose class
 * name does not start with "plus." is wrapped in a new property element and proposed. Unless the
 * mask holds only that bit, the project's visible core globals are then proposed as functions,
 * constructors or plain properties according to the other bits.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Adds core library types and globals.
 */
public class AddCoreLibraryStrategy extends CommonStrategy {

	/**
	 * Each flag occupies its own bit (hex 1, 10, 100, 1000), so flags combine with | and are
	 * tested with &.
	 */
	public static final int CLASS = 0x1;
	public static final int CONSTRUCTOR = 0x10;
	public static final int PROPERTY = 0x100;
	public static final int FUNCTION = 0x1000;

	public static final int ALL = CLASS | CONSTRUCTOR | PROPERTY | FUNCTION;

	private int fType;

	public AddCoreLibraryStrategy(int type) {
		fType = type;
	}

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, final LocationInfo location, final int offset) {
		AssistHelper.checkState();
		if ((fType & CLASS) == CLASS) {
			List<TypeElement> types = indexHelper.getTypes();
			if (!CollectionsUtil.isEmpty(types)) {
				for (TypeElement type : types) {
					if (type.isInternal()) {
						continue;
					}
					String typeName = JSTypeUtil.getClassType(type.getName());
					if (typeName != null && typeName.startsWith("plus.")) {
						continue;
					}
					PropertyElement prop = new PropertyElement();
					prop.addType(type.getName());
					prop.setName(JSTypeUtil.getClassType(type.getName()));
					prop.setDescription(type.getDescription());
					prop.setIsDeprecated(type.isDeprecated());
					result.add(createCompletion(prop));
				}
			}
			// True only when no bit other than CLASS is set: a mask of CLASS returns here, while
			// ALL goes on to the globals.
			if ((fType | CLASS) == CLASS) {
				return;
			}
		}

		Collection<PropertyElement> globals = indexHelper.getCoreGlobals(getProject(), getURI().toString());
		if (!CollectionsUtil.isEmpty(globals)) {
			for (PropertyElement property : CollectionsUtil.filter(globals, isVisibleFilter)) {
				// Constructors are FunctionElements too, so with FUNCTION set they are added once
				// here, and the else-if is reached only when FUNCTION is off.
				if ((fType & FUNCTION) == FUNCTION && property instanceof FunctionElement) {
					result.add(createCompletion(property));
				} else if ((fType & CONSTRUCTOR) == CONSTRUCTOR && property instanceof FunctionElement
						&& ((FunctionElement) property).isConstructor()) {
					result.add(createCompletion(property));
				}
				if ((fType & PROPERTY) == PROPERTY && !(property instanceof FunctionElement)) {
					result.add(createCompletion(property));
				}
			}
		}
	}

	@Override
	public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset) {
		return null;
	}
}
