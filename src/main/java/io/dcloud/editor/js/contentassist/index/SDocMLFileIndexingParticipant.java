package io.dcloud.editor.js.contentassist.index;

import com.prirovio.index.service.IndexRequest;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.js.contentassist.model.AliasElement;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.model.UserAgentElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.index.core.AbstractRemoteFileIndexingParticipant;
import io.dcloud.index.core.BuildContextType;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ParseState;
import io.dcloud.parsing.ast.IParseRootNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Indexes one library metadata file into type elements that are cached and submitted for the
 * file's index URI.
 */
public class SDocMLFileIndexingParticipant extends AbstractRemoteFileIndexingParticipant {

	List<TypeElement> typeElementList;

	@Override
	public boolean isEnableType(BuildContextType type) {
		return true;
	}

	protected InputStream getSDocMLStream(IndexRequest request)
			throws IOException {
		// The index URI is opened directly as a file, so it must be an absolute file URI.
		return new FileInputStream(new File(request.getIndexURI()));
	}

	@Override
	public void requestIndex(IndexRequest request, IProgressMonitor monitor) {
		if (request == null) {
			return;
		}
		SubMonitor sub = SubMonitor.convert(monitor, 100);

		try {
			InputStream stream = null;
			try {
				JSMetadataReader reader = new JSMetadataReader();
				stream = getSDocMLStream(request);
				reader.loadXML(stream, request.getIndexURI().toString());
				// Loading counts for 45 of 100 ticks; the rest is only reported by done().
				sub.worked(45);
				// Create a global type and prepopulate
				String globalTypeName = JSTypeUtil.getDefaultGlobalType();
				TypeElement window = JSTypeUtil.createGlobalType(globalTypeName);

				// The list is replaced on every request, and saveIndex and submitIndex read
				// whatever the last requestIndex left, so they must follow it for the same
				// request. A failure anywhere leaves an empty list.
				typeElementList = new ArrayList<TypeElement>();
				TypeElement[] types = reader.getTypes();
				AliasElement[] aliases = reader.getAliases();

				File libFile = new File(request.getIndexURI().toString());
                // One "lib" user agent carrying only the file name is attached to every type from
                // this file and to the members updated below.
                UserAgentElement element = UserAgentElement.createUserAgentElement("lib", "", "", "", libFile.getName());
				for (TypeElement type : types) {
					String typeName = type.getName();

                    type.addUserAgent(element);

					// Add top-level types as properties of the global type, with a type of
					// their own name
					if (!typeName.contains(".") && !typeName.startsWith("Class<")) {
						// Okay this is a top-level type. Let's check for any
						// constructor functions we gleaned from sdoc:ml and move them
						// to the global type.

						// Without constructors, a property of the same name as the type
						// is created in the global type instead.
						List<FunctionElement> constructors = type.getConstructors();
						if (!constructors.isEmpty()) {
							for (FunctionElement constructor : constructors) {
								// Move the constructor from the type to the global type.
								type.removeProperty(constructor);
								window.addProperty(constructor);
							}
							
							// Modify the type's properties to use Function<typeName> as their owning type.
							String newName = JSTypeUtil.toFunctionType(typeName);
							for (PropertyElement property : type.getProperties()) {
								property.setOwningType(newName);
								property.addUserAgent(element);
							}
						} else {
							// A global property is created only when none of that name exists yet.
							// Otherwise the existing one wins, and this type's members keep their
							// owning type and get no user agent.
							PropertyElement property = window.getProperty(typeName);
							if (property == null) {
								property = new PropertyElement();
								property.setName(typeName);
								property.addType(typeName);

								// FIXME We should check for internalized-ness of the property for every user agent!
								property.setHasAllUserAgents();
								property.setIsInternal(type.isInternal());
                                property.addUserAgent(element);

                                for(PropertyElement prop : type.getProperties())
                                {
                                    prop.setOwningType(typeName);
                                    prop.addUserAgent(element);
                                }
								// Now just a property of the owning type with return type being this new
								// type!
								window.addProperty(property);
							}
						}
					}
					typeElementList.add(type);
				}

				// Aliases run after all types so the global type already holds the moved
				// constructors and type properties. For example, an alias "$" of type "jQuery"
				// gets a renamed copy of each global property named "jQuery", plus a "$" property
				// of type Class<jQuery>.
				for (AliasElement alias : aliases) {
					String typeName = alias.getType();
					List<PropertyElement> aliasProperties = new ArrayList<PropertyElement>();

					// Find all properties in the Global type named as our target type.
					for (PropertyElement property : window.getProperties()) {
						if (typeName.equals(property.getName())) {
							if (property != null) {
								if (property instanceof FunctionElement) {
									// Copied rather than renamed so the original global entry
									// keeps its name.
									property = new FunctionElement((FunctionElement) property);
								} else {
									property = new PropertyElement(property);
								}
								property.setName(alias.getName());
								aliasProperties.add(property);
							}
						}
					}

					// Then add an alias here (duplicates of the properties named as
					// our aliased type).
					for (PropertyElement property : aliasProperties) {
						// Added after the search loop, so the global type's properties are not
						// changed while they are being iterated.
						window.addProperty(property);
					}

					// Finally create a property off global with name and a type of "Class<type>"
					PropertyElement property = new PropertyElement();
					property.setName(alias.getName());
					property.addType(JSTypeUtil.toClassType(typeName));
					window.addProperty(property);
				}

				// The global type is added last, after all alias properties are on it.
				typeElementList.add(window);
			} catch (Throwable e) {
				// Any Throwable is logged and the file gives no types; the stream is still closed
				// and the monitor still finished.
				typeElementList = new ArrayList<TypeElement>();
				IdeLog.logError(null, e);
			} finally {
				closeInputStream(stream);
			}
		} finally {
			sub.done();
		}
	}

	protected void closeInputStream(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    @Override
	public void saveIndex(IndexRequest request, Index index)
    {
        JSIndexCacher.getInstance().addIndexCache(getProject(request).getIndex(),request.getIndexURI().toString(),typeElementList);
        JSIndexCacher.getInstance().flushProposal(getProject(request).getIndex(),request.getIndexURI());
    }

	@Override
    public void submitIndex(IndexRequest request) {
        JSIndexCacher.getInstance().addIndexCache(getProject(request).getIndex(),request.getIndexURI().toString(),typeElementList);
        JSFileIndexingParticipant.submitTypeElements(request, typeElementList);
	}

	@Override
	protected IParseRootNode getAST(ParseState parseState, String filePath) throws CoreException {
		return null;
	}

}
