/*
 * Reads easycom rules from a pages document, resolves each rule to the component files it names in
 * the project, and for each resulting tag name adds a "js.easycom" index entry pointing at the
 * HTML element indexed for that file. requestIndex drives the work: an "autoscan" rule triggers a
 * scan of components folders, and every other rule whose path starts with "@/" becomes a file-path
 * regex by pasting the rule's capture groups into its path template, which is then matched against
 * every project file. collectRuleRegexGroups and buildGroupMappings must run before any match,
 * because getMatchesEasycomByPerFile uses their group offsets and order map to rebuild the tag
 * name and file path from each match. getEasycomName repeats these steps for one document,
 * returning the tag name that file would be registered under.
 */
package com.prirovio.language.js;

import com.prirovio.index.service.IndexRequest;
import com.prirovio.language.IProjectVisitor;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.index.core.AbstractRemoteFileIndexingParticipant;
import io.dcloud.index.core.BuildContextType;
import io.dcloud.index.core.IFileStoreIndexingParticipant;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.lexer.Range;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Indexes easycom components declared by the easycom rules of a pages document.
 */
public class PagesIndexingParticipant extends AbstractRemoteFileIndexingParticipant implements IFileStoreIndexingParticipant {

    /**
     * Indexing applies to every build context type.
     */
    @Override
    public boolean isEnableType(BuildContextType contextType) {
        return true;
    }

    /**
     * Adds one entry per subdirectory X that holds X.vue or X.nvue, keyed by X with the file URI
     * as value; a missing or non-directory target adds nothing.
     */
    private void addEasyCom(Map<String, String> easycoms, File target) {
        if (!target.exists() || !target.isDirectory()) {
            return;
        }
        for (File compFile : target.listFiles()) {
            if (compFile.isDirectory()) {
                String compName = compFile.getName();
                String[] filetypes = new String[]{".vue", ".nvue"};
                // When both files exist, the ".nvue" put runs second and replaces the ".vue"
                // value.
                for (String filetype : filetypes) {
                    File temp = new File(compFile, compName + filetype);
                    if (temp.exists()) {
                        easycoms.put(compName, temp.toURI().toString());
                    }
                }
            }
        }
    }

    @Override
    public void requestIndex(IndexRequest request, IProgressMonitor monitor) {
        // Rules are parsed from the text of the indexed document itself, keyed by name regex with
        // the path template as value.
        Map<String, String> easycomRules = ParseUtil.getEasycomRules(request.getDocument().get());
        if (easycomRules.isEmpty()) {
            return;
        }

        Project project = request.getProject();
        if (easycomRules.containsKey("autoscan")) {
            // Removing "autoscan" keeps it out of the regex loop below, which would otherwise
            // treat the key as a name pattern.
            easycomRules.remove("autoscan");
            File compDir = project.getFile("components");
            Map<String, String> easycoms = new HashMap<>();
            addEasyCom(easycoms, compDir);
            File unicompDir = project.getFile(project.getUniModulesDir());
            // Each entry under the uni modules folder may have its own "components" folder,
            // scanned by the same directory-name rule; a null listing, such as for a missing
            // folder, is skipped.
            File[] unicomps = unicompDir.listFiles();
            if (unicomps != null) {
                for (File unicomp : unicomps) {
                    String path = unicomp.getAbsolutePath() + "/components";
                    File components = new File(path);
                    if (components.exists()) {
                        addEasyCom(easycoms, components);
                    }
                }
            }
            rewriteElements(request, project, easycoms);
        }

        for (Map.Entry<String, String> rule : easycomRules.entrySet()) {
            String easycomRuleRegex = rule.getKey();// easycomRuleRegex => uni-(.*)
            String easycomRuleFilepath = rule.getValue();// easycomRuleFilepath => @/components/uni-$1/uni-$1.vue
            // For "uni-(.*)" this gives {1 -> [4,8)}, the offsets of "(.*)" including its
            // parentheses.
            Map<Integer, Range> groups = collectRuleRegexGroups(easycomRuleRegex);
            // For "@/components/uni-$1/uni-$1.vue" this gives {1 -> 1, 2 -> 1}, since both
            // references name rule group 1.
            Map<Integer, Integer> groupMaps = buildGroupMappings(easycomRuleFilepath, groups);
            String filePathRegex = easycomRuleFilepath;
            // Each "$n" becomes the group's own regex text, so the template above turns into
            // "@/components/uni-(.*)/uni-(.*).vue", whose groups then appear in the same order as
            // the references counted by buildGroupMappings.
            for (Map.Entry<Integer, Range> g : groups.entrySet()) {
                Range r = g.getValue();
                String groupRegex = easycomRuleRegex.substring(r.getStartingOffset(), r.getEndingOffset());
                filePathRegex = filePathRegex.replace("$" + g.getKey(), groupRegex);
            }

            // 替换相对路径到绝对路径
            if (filePathRegex.startsWith("@/")) {
                // The project URI is quoted so its characters match literally; only the part after
                // "@/" keeps regex meaning, and a file URI must share the project URI's string
                // form to match.
                filePathRegex = Pattern.quote(project.getLocationURI().toString()) + filePathRegex.substring(2);
                // The unexpanded template with an absolute prefix; getEasycomFile later fills its
                // "$n" references with the matched text.
                String easycomRuleFullpath = project.getLocationURI().toString() + easycomRuleFilepath.substring(2);
                // collect
                Map<String, String> easycoms = collectAllEasycoms(filePathRegex, easycomRuleRegex, easycomRuleFullpath, groups, groupMaps, project);
                // Rules whose path does not start with "@/" are not resolved.
                rewriteElements(request, project, easycoms);
            }
        }
    }

    /**
     * Joins easycom entries to indexed HTML elements by comparing each entry's file URI string
     * with every document name an element lists; entries with no such element add nothing to the
     * index.
     */
    public void rewriteElements(IndexRequest request, Project project, Map<String, String> easycoms) {
        HTMLIndexQueryHelper htmlQueryHelper = HTMLIndexQueryHelper.createIndexHelper(project, request.getDocument());
        List<ElementElement> components = htmlQueryHelper.getElements(project.getIndex());
        // 优化查找速度
        Map<String, ElementElement> componentMappings = new HashMap<>();
        // When two elements list the same document, the one seen later wins.
        for (ElementElement comp : components) {
            for (String filename : comp.getDocuments()) {
                componentMappings.put(filename, comp);
            }
        }
        // 重写元素信息, 建议一下快捷方便
        for (Map.Entry<String, String> easycom : easycoms.entrySet()) {
            String comFilepath = easycom.getValue();
            if (componentMappings.containsKey(comFilepath)) {
                ElementElement element = componentMappings.get(comFilepath);
                URI indexUri = URI.create(easycom.getValue());
                rewriteElement(element, easycom.getKey(), indexUri, project.getIndex());
            }
        }
    }

    private void rewriteElement(ElementElement element, String easycomName, URI indexUri, Index index) {
        if (!isValidEasycomName(easycomName)) {
            System.err.println(easycomName + " is a invalid easycom name!");
            return;
        }
        // The recorded value pairs the easycom tag with the indexed element name, e.g.
        // "uni-badge=>" followed by that element's name; names failing isValidEasycomName are
        // reported on standard error and skipped.
        addIndex("js.easycom", easycomName + "=>" + element.getName());
    }

    /**
     * A name must start with a letter and use only letters, digits, '-' and '_': "uni-badge"
     * passes, "1badge", "uni.badge" and an empty name fail.
     */
    private static boolean isValidEasycomName(String name) {
        if (StringUtil.isEmpty(name)) {
            return false;
        }

        // Check that the first character is a letter
        if (!Character.isLetter(name.charAt(0))) {
            return false;
        }

        // Iterate over the characters
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);

            // Check that each character is a letter, digit, hyphen, or underscore
            if (!(Character.isLetterOrDigit(ch) || ch == '-' || ch == '_')) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the rules stored on the project rather than a document's text, and returns null when no
     * rule yields a valid name.
     */
    public static String getEasycomName(Project project, TextDocument document) {
        Map<String, String> easycomRules = project.getEasycomRules();
        if (easycomRules.isEmpty()) {
            return null;
        }

        // Under autoscan, a file named after its parent directory plus ".vue" or ".nvue" takes the
        // directory name, wherever that directory lies; only otherwise are the regex rules tried.
        if (easycomRules.containsKey("autoscan")) {
            File compFile = new File(document.getURI());
            File pDir = compFile.getParentFile();
            if (compFile.getName().equals(pDir.getName() + ".vue")) {
                return pDir.getName();
            }
            if (compFile.getName().equals(pDir.getName() + ".nvue")) {
                return pDir.getName();
            }
        }

        for (Map.Entry<String, String> rule : easycomRules.entrySet()) {
            String easycomRuleRegex = rule.getKey();// easycomRuleRegex => uni-(.*)
            String easycomRuleFilepath = rule.getValue();// easycomRuleFilepath => @/components/uni-$1/uni-$1.vue
            Map<Integer, Range> groups = collectRuleRegexGroups(easycomRuleRegex);
            Map<Integer, Integer> groupMaps = buildGroupMappings(easycomRuleFilepath, groups);
            String filePathRegex = easycomRuleFilepath;
            for (Map.Entry<Integer, Range> g : groups.entrySet()) {
                Range r = g.getValue();
                String groupRegex = easycomRuleRegex.substring(r.getStartingOffset(), r.getEndingOffset());
                filePathRegex = filePathRegex.replace("$" + g.getKey(), groupRegex);
            }

            // 替换相对路径到绝对路径
            if (filePathRegex.startsWith("@/")) {
                filePathRegex = Pattern.quote(project.getLocationURI().toString()) + filePathRegex.substring(2);
                String easycomRuleFullpath = project.getLocationURI().toString() + easycomRuleFilepath.substring(2);
                Pattern reg = Pattern.compile(filePathRegex);
                // Matches only this document's URI instead of walking the whole project.
                Map<String, String> easycom = getMatchesEasycomByPerFile(document.getURI(), reg, easycomRuleRegex, easycomRuleFullpath, groups, groupMaps);
                if (!easycom.isEmpty()) {
                    // A single match produces exactly one entry, so the first key is the derived
                    // tag name; an invalid name lets the loop go on to later rules.
                    String name = easycom.keySet().iterator().next();
                    if (isValidEasycomName(name)) {
                        return name;
                    } else {
                        System.err.println(name + " is a invalid easycom name!");
                    }
                }
            }
        }

        return null;
    }

    /**
     * Walks every project file and merges the per-file results; two files yielding the same tag
     * name leave the later visit's path.
     */
    private static Map<String, String> collectAllEasycoms(String filePathRegex, String easycomRuleRegex, String easycomRuleFullpath, Map<Integer, Range> groups, Map<Integer, Integer> groupMaps, Project project) {
        Map<String, String> easycoms = new HashMap<>();
        Pattern reg = Pattern.compile(filePathRegex);
        project.accept(new IProjectVisitor() {

            @Override
            public boolean visit(File resource) throws CoreException {
                URI fileURI = resource.toURI();
                Map<String, String> result = getMatchesEasycomByPerFile(fileURI, reg, easycomRuleRegex, easycomRuleFullpath, groups, groupMaps);
                easycoms.putAll(result);
                // Returning true keeps the visitor going over the rest of the project.
                return true;
            }
        }, new ArrayList<>());
        return easycoms;
    }

    /**
     * Substitutes each rule-group number's matched text, so with {1 -> "badge"} the template
     * ".../uni-$1/uni-$1.vue" becomes ".../uni-badge/uni-badge.vue".
     */
    protected static String getEasycomFile(Map<Integer, String> groupRefIndexs, String easycomRuleFullpath) {
        for (Map.Entry<Integer, String> ref : groupRefIndexs.entrySet()) {
            easycomRuleFullpath = easycomRuleFullpath.replace("$" + ref.getKey(), ref.getValue());
        }
        return easycomRuleFullpath;
    }

    /**
     * Note:
     * <pre>
     *  "easycom": {
     *          "^uni-f(.*)": "@/components/uni-f$1/uni-f$1.vue"
     *  }
     *  (\$\d+)
     * </pre>
     *
     * @param easycomRuleFilepath
     * @return 在 easycomRuleFilepath 出现的顺序和对应的groupRegex的值, kye(在easycomRuleFilepath出现的顺序从 1 开始的)-> value(在easycomRuleRegex -> 出现的顺序从 1 开始的)
     */
    public static Map<Integer, Integer> buildGroupMappings(String easycomRuleFilepath, Map<Integer, Range> groups) {
        // Keys count the "$n" references in the order they appear in the template, starting at 1,
        // which matches the order of capture groups in the expanded path regex; values are the
        // rule-group numbers they name.
        Map<Integer, Integer> groupMaps = new HashMap<>();
        if (groups.isEmpty()) {
            return groupMaps;
        }
        char prevChar = '\0';
        int groupIndex = 0;
        for (int i = 0; i < easycomRuleFilepath.length(); i++) {
            char ch = easycomRuleFilepath.charAt(i);
            // Only the single digit right after '$' is read, and references to numbers absent from
            // groups are not counted, so they add no key.
            if (Character.isDigit(ch) && prevChar == '$') {
                int groupRefIndex = Integer.parseInt("" + ch);
                if (groups.containsKey(groupRefIndex)) {
                    groupIndex++;
                    groupMaps.put(groupIndex, groupRefIndex);
                }
            }
            prevChar = ch;
        }
        return groupMaps;
    }

    /**
     * Extract grouping regexes from a regex.
     *
     * @param easycomRuleRegex
     *            Example: "^uni-f(.*)");
     * @return each of group startIndex and endIndex
     */
    public static Map<Integer, Range> collectRuleRegexGroups(String easycomRuleRegex) {
        // Groups are numbered by each '(' in order, as Java numbers capture groups, but a range is
        // stored only for a ')' that closes the most recent '('.
        int group = 0, groupStart = -1;
        Map<Integer, Range> groups = new HashMap<>();
        for (int i = 0; i < easycomRuleRegex.length(); i++) {
            char ch = easycomRuleRegex.charAt(i);
            if (ch == '(') {
                group++;
                groupStart = i;
            } else if (ch == ')') {
                if (groupStart != -1 && i > groupStart) {
                    // The end is one past ')', so the stored range covers the whole group
                    // including both parentheses; "^uni-f(.*)" gives {1 -> [6,10)}.
                    groups.put(group, new Range(groupStart, i + 1));
                }
                groupStart = -1;
            }
        }
        return groups;
    }

    /**
     * Runs the rule expansion by hand for one sample rule and project and prints the expanded
     * regex, the number of components found and the elapsed milliseconds.
     */
    public static void main(String[] args) {
        long startTime = System.currentTimeMillis();
        Project project = new Project("/Users/devuser/workspace/潘多拉/helloUniui");
        // "uni-(.*)": "@/components/uni-$1/uni-$1.vue",
        String easycomRuleRegex = "uni-(.*)"; // easycomRuleRegex => uni-(.*)
        String easycomRuleFilepath = "@/components/uni-$1/uni-$1.vue"; // easycomRuleFilepath => @/components/uni-$1/uni-$1.vue
        Map<Integer, Range> groups = collectRuleRegexGroups(easycomRuleRegex);
        Map<Integer, Integer> groupMaps = buildGroupMappings(easycomRuleFilepath, groups);
        String filePathRegex = easycomRuleFilepath;
        for (Map.Entry<Integer, Range> g : groups.entrySet()) {
            Range r = g.getValue();
            String groupRegex = easycomRuleRegex.substring(r.getStartingOffset(), r.getEndingOffset());
            filePathRegex = filePathRegex.replace("$" + g.getKey(), groupRegex);
        }
        System.out.println(filePathRegex);

        // 替换相对路径到绝对路径
        if (filePathRegex.startsWith("@/")) {
            filePathRegex = project.getLocationURI().toString() + filePathRegex.substring(2);
            String easycomRuleFullpath = project.getLocationURI().toString() + easycomRuleFilepath.substring(2);
            // collect
            Map<String, String> easycoms = collectAllEasycoms(filePathRegex, easycomRuleRegex, easycomRuleFullpath, groups, groupMaps, project);
            System.out.println(easycoms.size());
        }

        long endTime = System.currentTimeMillis();
        System.out.println("cost :" + (endTime - startTime));
    }

    /**
     * @param fileURI
     * @param reg
     * @param easycomRuleRegex uni-(.*)
     * @param easycomRuleFullpath file:///Users/devuser/test/demo3/components/uni-$1/uni-$1.vue
     * @param groups groups of easycomRuleRegex
     * @param groupMaps 各个捕获组在easycomRuleFullpath 出现的顺序和对应的groupRegex的值, kye(在easycomRuleFullpath出现的顺序从 1 开始的)-> value(在easycomRuleRegex -> 出现的顺序从 1 开始的)
     */
    public static Map<String, String> getMatchesEasycomByPerFile(URI fileURI, Pattern reg, String easycomRuleRegex, String easycomRuleFullpath, Map<Integer, Range> groups, Map<Integer, Integer> groupMaps) {
        // Returns an empty map when the whole URI does not match, otherwise exactly one tag name
        // mapped to its resolved file path.
        Map<String, String> result = new HashMap<>();
        Matcher m = reg.matcher(fileURI.toString());
        if (!m.matches()) {
            return result;
        }
        int groupCount = m.groupCount();
        String tagName = easycomRuleRegex;
        Map<Range, String> replaceRanges = new LinkedHashMap<>();
        Map<Integer, String> groupRefIndexs = new HashMap<>();
        // Every capture group of the path regex that buildGroupMappings counted is traced back to
        // its rule group; several references to one rule group share a range key, so the last
        // match wins.
        for (int i = 1; i < groupCount + 1; i++) {
            if (groupMaps.containsKey(i)) {
                String groupMatch = m.group(i);
                // 获取捕获组对应于 easycomRuleRegex 的索引
                int groupRefIndex = groupMaps.get(i);
                Range r = groups.get(groupRefIndex);
                replaceRanges.put(r, groupMatch);
                groupRefIndexs.put(groupRefIndex, groupMatch);
            }
        }
        // replace to tagName
        Range[] orders = replaceRanges.keySet().toArray(new Range[0]);
        // Ranges are replaced from the rightmost start leftwards, so each replacement leaves the
        // offsets of earlier ranges unchanged in tagName.
        Arrays.sort(orders, new Comparator<Range>() {

            @Override
            public int compare(Range o1, Range o2) {
                // Offsets are non-negative string indexes, so the subtraction cannot overflow.
                return o2.getStartingOffset() - o1.getStartingOffset();
            }
        });
        for (Range r : orders) {
            String match_part = replaceRanges.get(r);
            // Text outside the groups is copied literally, so with "uni-(.*)" and a match of
            // "badge" the tag name becomes "uni-badge".
            tagName = tagName.substring(0, r.getStartingOffset()) + match_part + tagName.substring(r.getEndingOffset());
        }
        // The anchors of a rule such as "^uni-(.*)$" are no part of the name.
        tagName = tagName.replaceAll("^\\^|\\$$", "");
        // For the URI ".../components/uni-badge/uni-badge.vue" under rule "uni-(.*)" this stores
        // "uni-badge" with the template filled to that same path.
        result.put(tagName, getEasycomFile(groupRefIndexs, easycomRuleFullpath));
        System.out.println(tagName + " => " + getEasycomFile(groupRefIndexs, easycomRuleFullpath));
        return result;
    }
}
