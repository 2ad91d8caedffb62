/*
 * Static helpers that send requests to the main process through LanguageServer.transport. Each
 * builds a Request with a service name and a Gson-encoded map of string parameters, then checks
 * the Response status. Failures are printed and turned into defaults: null, "Web", or no action.
 * ping throws instead. addRequestLogTask registers a console for a request id when the main
 * process accepts. printRequestLog later prints the log for that id to the console once and drops
 * the entry.
 */
package com.prirovio.language;

import com.google.gson.Gson;
import com.prirovio.launcher.core.IPrintlnable;
import com.prirovio.thrift.Request;
import com.prirovio.thrift.Response;

import io.dcloud.core.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * 向主进程发送请求的功能函数
 */
public class Workbench {

    public static void showStatusMessage(String msg) {
        try {
            Request request = new Request();
            request.serviceName = "workbench/showInfoMessage";
            Map<String, String> params = new HashMap<>();
            params.put("message", msg);
            request.jsonBody = new Gson().toJson(params);
            LanguageServer.transport.write(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearIndexTask(String projectpath, String msg) {
        try {
            Request request = new Request();
            request.serviceName = "workspace/clearIndexTask";
            Map<String, String> params = new HashMap<>();
            params.put("projectpath", projectpath);
            params.put("message", msg);
            request.jsonBody = new Gson().toJson(params);
            LanguageServer.transport.write(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean ping() {
        try {
            Request request = new Request();
            request.serviceName = "ping";
            Map<String, String> params = new HashMap<>();
            request.jsonBody = new Gson().toJson(params);
            request.setTimeout(2000);
            Response resp = LanguageServer.transport.write(request);
            // Any status other than 200, and any exception, falls through to the throw, so ping
            // never returns false.
            if (resp.status == 200) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        throw new NoSuchElementException("检测不到主进程，开始自动退出。");
    }

    public static String getPropertity(String key) {
        try {
            Request request = new Request();
            request.serviceName = "workbench/propertity";
            Map<String, String> params = new HashMap<>();
            params.put("key", key);
            request.jsonBody = new Gson().toJson(params);
            Response resp = LanguageServer.transport.write(request);
            if (resp.status != 200) {
                return null;
            }
            // The body is parsed as a JSON object; a "value" that is not a string makes the cast
            // fail, and the catch below returns null.
            Map<?, ?> result = new Gson().fromJson(resp.jsonBody, Map.class);
            return (String) result.get("value");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getProjectNature(String projectPath) {
        try {
            Request request = new Request();
            request.serviceName = "workspace/projectNature";
            Map<String, String> params = new HashMap<>();
            params.put("projectPath", projectPath);
            request.jsonBody = new Gson().toJson(params);
            // A short timeout; a timeout, a non-200 status or a missing "nature" key all give
            // "Web".
            request.setTimeout(200);
            Response resp = LanguageServer.transport.write(request);
            if (resp.status != 200) {
                return "Web";
            }
            Map<?, ?> result = new Gson().fromJson(resp.jsonBody, Map.class);
            if (!result.containsKey("nature")) {
                return "Web";
            }
            return (String) result.get("nature");
        } catch (Exception e) {
            e.printStackTrace();
            return "Web";
        }
    }


    /**
     * Maps request ids to the console for their log; entries are added only for accepted log
     * requests and removed on first print.
     */
    private static Map<String,IPrintlnable> consoleMappings = new HashMap<>();

    public static void printRequestLog(String requestId,String functionName,String log) {
        if(consoleMappings.containsKey(requestId)) {
            IPrintlnable console = consoleMappings.get(requestId);
            if(StringUtil.isNotEmpty(log)){
                // Multi-line logs print a header, then each line indented with a tab; one line is
                // appended to the header. "a\n" splits to one element, while "\n" splits to none
                // and prints nothing.
                String[] lines = log.split("\n");
                if(lines.length > 1) {
                    console.printlnToConsole("[云函数:"+functionName+"] 运行日志：");
                    for (String line : lines) {
                        console.printlnToConsole("\t"+line);
                    }
                } else if (lines.length == 1) {
                    console.printlnToConsole("[云函数:"+functionName+"] 运行日志："+lines[0]);
                }
            }
            // The entry is removed even when nothing was printed, so each registered request
            // prints at most once.
            consoleMappings.remove(requestId);
        }
    }
    public static void addRequestLogTask(String type,String requestId,String functionName,String spaceId,IPrintlnable console) {
        try {
            Request request = new Request();
            request.serviceName = "unicloud/logrequest";
            Map<String, String> params = new HashMap<>();
            params.put("requestId", requestId);
            params.put("functionName", functionName);
            params.put("spaceId", spaceId);
            params.put("type", type);
            request.jsonBody = new Gson().toJson(params);
            request.setTimeout(200);
            Response resp = LanguageServer.transport.write(request);
            // Only accepted requests get a console entry; otherwise later printRequestLog calls
            // for this id do nothing.
            if (resp.status == 200) {
                consoleMappings.put(requestId, console);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
