package com.calvodor.android.http.mime.content;

import java.io.File;

import org.apache.http.entity.mime.content.FileBody;

/**
 * 分块上传的文件部分
 */
public class FileContent extends FileBody {
	public FileContent(File file) {
		super(file);
	}
}
