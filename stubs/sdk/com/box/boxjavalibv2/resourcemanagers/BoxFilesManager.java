// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2 / com.box.boxjavalibv2). No Box server is reached: uploadFile
// stores the file in the "box" folder under the system property cloud.dir (default <java.io.tmpdir>/cloud); the
// root folder "0" is that folder itself, any other folder id a sub-folder of that name.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.requests.requestobjects.BoxFileUploadRequestObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BoxFilesManager {

	public BoxFile uploadFile(BoxFileUploadRequestObject request) throws IOException {
		File dir = new File(System.getProperty("cloud.dir",
				new File(System.getProperty("java.io.tmpdir"), "cloud").getPath()), "box");
		if (!"0".equals(request.parentId))
			dir = new File(dir, request.parentId);
		dir.mkdirs();
		Files.copy(request.file.toPath(), new File(dir, request.name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return new BoxFile();
	}
}
