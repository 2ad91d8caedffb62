/*
 * Routes an IDE call by method name: gson turns the JSON body into a request object, PackageMaker
 * or the manifest verification does the work, and gson turns the result back into JSON. Any
 * Exception is caught and becomes an error reply, so callers always receive JSON text.
 */
package com.prirovio.pack.core;

import java.io.File;
import java.util.Collections;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification.VerificationPlatform;
import com.prirovio.language.Project;

/**
 * Answers the package/ calls of the IDE with JSON: makePackage and export reply the path written,
 * verify the manifest field paths mapped to messages (null meaning required). A failure replies
 * with an "error" message the IDE can show.
 */
public class PackageHandler {

	/**
	 * serializeNulls makes a missing path come out as {"path":null} rather than {}, and
	 * disableHtmlEscaping leaves characters such as < and = as they are in messages.
	 */
	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	public String handleRequest(String method, String jsonBody) {
		try {
			if ("package/makePackage".equals(method)) {
				return path(PackageMaker.makePackage(gson.fromJson(jsonBody, PackageMakeRequest.class)));
			} else if ("package/export".equals(method)) {
				return path(PackageMaker.export(gson.fromJson(jsonBody, ExportAppRequest.class)));
			} else if ("package/verify".equals(method)) {
				PackageMakeRequest request = gson.fromJson(jsonBody, PackageMakeRequest.class);
				Project project = new Project(request.project);
				project.addNature(request.nature);
				// An unknown platform name throws IllegalArgumentException from valueOf, which the
				// catch below turns into an error reply.
				List<PackagePlatform> platforms = PackagePlatform.toEnums(request.platforms);
				boolean ios = platforms.contains(PackagePlatform.IOS_APPSTORE) || platforms.contains(PackagePlatform.IOS_PB);
				boolean android = PackagePlatform.containsAndroid(platforms);
				// Choosing both iOS and Android, or neither, checks for ALL; for example,
				// ["ANDROID_TEST"] gives ios false and android true, so ANDROID.
				VerificationPlatform platform = ios == android ? VerificationPlatform.ALL
						: ios ? VerificationPlatform.IOS : VerificationPlatform.ANDROID;
				return gson.toJson(ManifastConfigurationVerification.verify(request.manifast, project, platform));
			}
			return error("不支持的打包调用: " + method);
		} catch (Exception e) {
			e.printStackTrace();
			// A null message falls back to toString, so the error text is never null.
			return error(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private String path(File file) {
		// A null file gives {"path":null}.
		return gson.toJson(Collections.singletonMap("path", file == null ? null : file.getAbsolutePath()));
	}

	private String error(String message) {
		return gson.toJson(Collections.singletonMap("error", message));
	}
}
