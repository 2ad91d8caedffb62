/*
 * Offers validation function names, one per .js file, from each uniCloud provider's validation
 * folder and from each uni_modules plugin's validate folder. A file name minus ".js" is the
 * proposal, e.g. checkEmail.js gives checkEmail, and the set drops names found in several folders.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.core.util.StringUtil;
import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class ValidateFunctionSpecialListHandlder extends CommonSpecialListHandler {

	@Override
	public void doComputeSpecialProposals(int offset, IRange repalceRange, Set<ICompletionProposal> result, boolean isHTML) {
		Collection<String> values = new HashSet<String>();
		int stackNumber = 0;
		// cloudfunctions/云函数名/common/validate
		// cloudfunctions/云函数名/node-modules/uni_modules/插件名/常规插件根目录/validate
		String[] providers = getProject().getUniCloudProviders();
		for(String provider : providers) {
			String validationPath = getProject().getValidationRoot(provider);
			File validation = getProject().getFile(validationPath);
			if(validation.exists()) {
				Stack<File> stack = new Stack<File>();
				stack.add(validation);
				// Only the root is pushed, so only files directly in it are read. The count of .js
				// files is shared by all providers; once it passes 1000, later providers' folders
				// are not read.
				while(!stack.isEmpty() && stackNumber <= 1000) {
					File dir = stack.pop();
					for(File childFile : dir.listFiles()) {
						String fileName = childFile.getName();
						if(childFile.isFile() && fileName.endsWith(".js")) {
							values.add(fileName.substring(0, fileName.length() - 3));
							stackNumber++;
						}
					}
				}
			}
		}
		getUniModuleValidateFunction(values);
		for(Iterator<String> it = values.iterator();it.hasNext();){  
			String validationName = it.next();
			// A file named just ".js" yields an empty name and is skipped here.
			if(StringUtil.isNotBlank(validationName)) {
				Completion c = Completion.create(Completion.Type.ATTRIBUTE, validationName, validationName, repalceRange);
				result.add(c);
			}
			
		}  
	}

	/**
	 * For every plugin folder and provider, adds the .js files directly inside that plugin's
	 * validate folder; a missing uni_modules folder adds nothing.
	 */
	private void getUniModuleValidateFunction(Collection<String> values) {
		// uni_modules/uni-id/常规插件根目录/validate
		String uniModulesPath = getProject().getUniModulesDir();
		File uniModuels = getProject().getFile(uniModulesPath);
		if(!uniModuels.exists() || !uniModuels.isDirectory()) {
			return;
		}
		for(File module : uniModuels.listFiles()) {
			if(module.isDirectory()) {
				String moduleName = module.getName();
				String[] providers = getProject().getUniCloudProviders();
				for(String provider : providers) {
					String moduleValidatePath = getProject().getUniModuleValidate(moduleName, provider);
					File validates = getProject().getFile(moduleValidatePath);
					if(validates.exists() && validates.isDirectory()) {
						for(File child : validates.listFiles()){
							String fileName = child.getName();
							if(child.isFile() && fileName.endsWith(".js")) {
								values.add(fileName.substring(0, fileName.length() - 3));
							}
						}
					}
				}
			}
		}
	}

}
