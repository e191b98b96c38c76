package com.calvodor.android.http.mime.content;

import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 分块上传的文本部分
 */
public class StringContent extends StringBody {
	public StringContent(String text, Charset charset) {
		super(text, ContentType.create("text/plain", charset));
	}
}
