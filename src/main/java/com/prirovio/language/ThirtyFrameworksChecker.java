/*
 * Decides whether a require string names a known Vue-family library and registers matching library
 * ids with the language server for a project. A static table maps two keys, a file-name regex and
 * a URL prefix, to the same set of Vue library ids. check tests the require against every key with
 * RegularUtils.isMatch. It then adds libraries implied by the project's natures and by a
 * package.json file. The union is sent in a single LibraryRequest.
 */
package com.prirovio.language;

import com.prirovio.core.utils.RegularUtils;

import io.dcloud.core.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 第三方库（vue、vuex、vuerouter 等）检查
 */
public class ThirtyFrameworksChecker {
    /**
     * Keys are patterns given to RegularUtils.isMatch; values are the library ids registered when
     * a key matches.
     */
    private static Map<String,String[]> fMatchRegexs = new HashMap<String,String[]>();
    
    static {
        // The pattern fits names such as vue.js, vue.min.js or vue2.6.js: "vue", optional dots and
        // digits, optional "min", then ".js".
        String[] vueRegs = new String[] {
                "(vue)([\\.\\d]*)(min)?(\\.js)"
        };
        String[] vueFrameworkds = new String[] {"vue.2.x", "vue.3.x", "vuex.3.x", "vuerouter.3.x"};
        for (String vueReg : vueRegs) {
            fMatchRegexs.put(vueReg, vueFrameworkds);
        }    
        String[] cdnvues = new String[] {"https://cdn.jsdelivr.net/npm/vue"};
        for (String cdn : cdnvues) {
            fMatchRegexs.put(cdn, vueFrameworkds);
        }    
    }
    
    /**
     *
     * @param require
     * @param project
     * @return true - require 匹配到已知的第三方库，false - 未匹配
     */
    public static boolean check(String require, Project project) {
        if(project == null) {
            return false;
        }
        Set<String> libraries = new HashSet<>();
        if(StringUtil.isNotBlank(require)) {
            for (Map.Entry<String, String[]> entry : fMatchRegexs.entrySet()) {
                if(RegularUtils.isMatch(entry.getKey(), require)) {
                    libraries.addAll(Arrays.asList(entry.getValue()));
                }
            }
        }
        // The result is taken before nature and package.json additions, so a blank require in a
        // UniApp_Vue project still registers libraries but returns false.
        boolean match = !libraries.isEmpty();
        if(project.hasNature("UniApp_Vue")) {
            libraries.add("vue.2.x");
            libraries.add("vue.3.x");
            libraries.add("vuex.3.x");
            libraries.add("vuerouter.3.x");
            libraries.add("miniprogram(wx.2.8.1)");
            libraries.add("miniprogram(alipay.0.0.4)");
        }
        if(project.hasNature("MiniApp")) {
            libraries.add("miniprogram(wx.2.8.1)");
        }
        //存在package.json时加入nodejs库
        if(project.getFile("package.json").exists()) {
            libraries.add("nodejs.10.x");
        }
        // With nothing collected, no request is sent.
        if(libraries.isEmpty()) {
            return match;
        }
        LibraryRequest req = new LibraryRequest();
        req.projectPath = project.getLocation();
        req.libraries = libraries.toArray(new String[0]);
        LanguageServer.addLibraries(req);
        return match;
    }
   

}
