/*
 * Walks each type of the project's index once. Members of the default global type are filtered by
 * the fType flags, and any other type may itself become a proposal. Nothing is proposed when the
 * project is null.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.js.LocationInfo;

import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;

import java.util.Collection;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes what the project's indexed files define: their globals, the edited file's among them,
 * and with CLASS the types they make; the flags are those of {@link AddCoreLibraryStrategy}.
 */
public class AddProjectLibraryStrategy extends CommonStrategy {

	/**
	 * A bit set of AddCoreLibraryStrategy flags, several of which may be combined.
	 */
	private final int fType;

	public AddProjectLibraryStrategy(int type) {
		fType = type;
	}

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, LocationInfo location, int offset) {
		if (getProject().isNull()) {
			return;
		}
		for (TypeElement type : indexHelper.getProjectTypes(getIndex())) {
			if (JSTypeUtil.getDefaultGlobalType().equals(type.getName())) {
				for (PropertyElement property : type.getProperties()) {
					boolean function = property instanceof FunctionElement;
					// A function passes with FUNCTION, or with CONSTRUCTOR when it is a
					// constructor; any other member passes with PROPERTY. So CONSTRUCTOR alone
					// offers constructor functions but no other functions and no properties.
					if (function && ((fType & AddCoreLibraryStrategy.FUNCTION) != 0
							|| (fType & AddCoreLibraryStrategy.CONSTRUCTOR) != 0 && ((FunctionElement) property).isConstructor())
							|| !function && (fType & AddCoreLibraryStrategy.PROPERTY) != 0) {
						result.add(createCompletion(property));
					}
				}
			} else if ((fType & AddCoreLibraryStrategy.CLASS) != 0 && !type.isInternal() && type.getName().matches("[\\w$]+")) {
				// Other types are offered only with CLASS, only when not internal, and only when
				// their name consists solely of word characters or $, so a name such as a.b is
				// left out. The proposal is a property whose type is the type itself.
				PropertyElement property = new PropertyElement();
				property.setName(type.getName());
				property.addType(type.getName());
				property.setDescription(type.getDescription());
				result.add(createCompletion(property));
			}
		}
	}
}
