/*
 * Video quality presets; AVManagerImpl maps each one to a capture resolution.
 */
package com.calvodor.av.message;

/** 视频通话质量 */
public enum VideoQuality
{
	VIDEO_QUALITY_LOW, VIDEO_QUALITY_MEDIUM, VIDEO_QUALITY_HIGH
}
