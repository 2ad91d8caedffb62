/*
 * Language that runs a separate CommonLspLanguage per project. Project paths enter fOpenProjects
 * through onFileOpen or startLSPServer. startLSPServer then creates one language per project
 * through the NewInstance factory and stores it under the project's absolute path. The content
 * processor and hyperlink detector it hands out look up that per-project language at call time and
 * return null for projects without one.
 */
package com.prirovio.language;

import com.prirovio.core.utils.StringUtil;

import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class MultiCommonLspLanguage extends CommonLspLanguage{
    
    /**
     * Keyed by absolute path, while fOpenProjects holds paths as passed in, so relative and
     * absolute spellings of one project share one server.
     */
    private HashMap<String,CommonLspLanguage> fLanguageProjects = new HashMap<String, CommonLspLanguage>();
    private List<String> fOpenProjects = Collections.synchronizedList(new ArrayList<String>());
    private NewInstance fNewInstance;
    
    public MultiCommonLspLanguage(String langId, NewInstance newInstance) {
        super(langId);
        fNewInstance = newInstance;
        checkInstalled();
    }

    @Override
    protected void checkInstalled() {
        // Does nothing while fNewInstance is unset; the constructor calls this again once the
        // factory is assigned.
        if(fNewInstance == null){ return; }
        setInstalled(fNewInstance.isInstalled());
    }
    
    public   void startLSPServer(String projectPath) throws Exception {
        // An empty path registers nothing but still starts servers for projects already
        // registered, e.g. by onFileOpen.
        if(StringUtil.isNotEmpty(projectPath)){
            if(!fOpenProjects.contains(projectPath)){
                fOpenProjects.add(projectPath);
            }
                    
        }
        
        // One language server per open project, keyed by absolute path
        for(String project: fOpenProjects){            
            String path = new File(project).getAbsolutePath();
            if(fLanguageProjects.containsKey(path)){
                continue;
            }
            
            // Stored before startLSPServer runs, so if starting throws, the project still counts
            // as serving and is not retried on the next call.
            CommonLspLanguage lang = createLspLanguage();
            fLanguageProjects.put(path,lang);
            lang.startLSPServer(project);
        }
        
        
    }


    private CommonLspLanguage createLspLanguage() {
        return fNewInstance.create(fLangId);
    }


    @Override
    public IContentProcessor getContentProcessor(final String scope) {
            return new CommonContentProcessor(){
                // Each call looks up the project's language and inits that language's processor
                // with this processor's document and project before delegating; the result is null
                // when no server exists for option.projectPath.
                @Override
                public List<HashMap<String, Object>> getFuncDetail(Options option) {
                    if(!isProjectServing(option.projectPath)){ return null; }
                    
                    IContentProcessor processor = getLSPLanguage(option.projectPath).getContentProcessor(scope);
                    processor.init(getDocument(),getProject());
                    return processor.getFuncDetail(option);
                }
                
                @Override
                public ICompletionProposal[] computeCompletions(Options option) {
                    if(!isProjectServing(option.projectPath)){ return null; }
                    
                    IContentProcessor processor = getLSPLanguage(option.projectPath).getContentProcessor(scope);
                    processor.init(getDocument(),getProject());
                    return processor.computeCompletions(option);
                }
                
            };            
    }

    protected CommonLspLanguage getLSPLanguage(String projectPath) {
        return fLanguageProjects.get(new File(projectPath).getAbsolutePath());
    }

    protected boolean isProjectServing(String projectPath) {
        return fLanguageProjects.containsKey(new File(projectPath).getAbsolutePath());
    }

    @Override
    public IHyperlinkDetector getHyperlinkDetector(final String scope) {
        
            return new IHyperlinkDetector(){
                @Override
                public Definition[] gotoDefinitions(TextDocument doc,
                        int offset, Project project) {
                    
                    // Uses the project's location as the lookup key and returns null for unserved
                    // projects.
                    if(!isProjectServing(project.getLocation())){ return null; }
                    return getLSPLanguage(project.getLocation()).getHyperlinkDetector(scope).gotoDefinitions(doc, offset, project);
                    
                }                
            };            

    }

    @Override
    public List<LanguageServer.OutlineItem> getOutlineItems(TextDocument document, IRange range) {
        return super.getOutlineItems(document, range);
    }

    @Override
    public void unInstall() {
        // Delegates to every per-project language; the map and the open-project list are left as
        // they are.
        for (Map.Entry<String, CommonLspLanguage> lang : fLanguageProjects.entrySet()) {
            lang.getValue().unInstall();
        }
    }
    
    /**
     * Factory supplied by the caller: it reports installation, creates a per-project language for
     * a language id and decides which files belong to this language.
     */
    public interface NewInstance{
        boolean isInstalled();
        CommonLspLanguage create(String langId);
        boolean matches(String filePath);
    }

    public boolean onFileOpen(String filePath, String projectPath) {
        // Returns true only when a matching file brings in a project not yet registered; it does
        // not start a server.
        if(fNewInstance.matches(filePath)){
            if(!fOpenProjects.contains(projectPath)){
                fOpenProjects.add(projectPath);
                return true;
            }
        }
        
        return false;
    }

    public boolean isServerStarted(String projectPath) {
        // True when every registered project has a server, so also true when none is registered.
        for(String project: fOpenProjects){
            if(!fLanguageProjects.containsKey(new File(project).getAbsolutePath())){
                return false;
            }
        }
        return true;
    }

}
