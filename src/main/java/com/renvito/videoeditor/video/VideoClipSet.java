/*
 * Keeps an ordered, editable list of clips and one source item, both subclasses of a track item
 * that carries a shared public position field. Callers change the clip list in place through
 * getClips, and getClipArray copies the same clip objects into a separate array.
 */
package com.renvito.videoeditor.video;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class VideoClipSet {

	public static abstract class TrackItem {
		public int position;
	}

	public static class VideoClip extends TrackItem {

		private int index;

		private long startTime;
		private String path;
		private Bitmap thumbnail;
		private String caption;

		/**
		 * Duration has no setter, so the constructor is the only place it is set.
		 */
		private int duration;
		/**
		 * New clips start unselected, and the constructor leaves this flag false.
		 */
		private boolean selected = false;
		/**
		 * The constructor sets neither label nor speed, so they start as null and 0 until callers
		 * assign them.
		 */
		public String label;
		public float speed;

		public long getStartTime() {
			return startTime;
		}

		public void setCaption(String caption){
			this.caption=caption;
		}

		public int getDuration() {
			return duration;
		}

		public String getPath() {
			return path;
		}

		public String getCaption() {
			return caption;
		}

		public Bitmap getThumbnail() {
			return thumbnail;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setStartTime(long startTime) {
			this.startTime=startTime;
		}

		public int getIndex() {
			return index;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public void setThumbnail(Bitmap thumbnail) {
			this.thumbnail = thumbnail;
		}

		public VideoClip(int index, long startTime, String path, Bitmap thumbnail, String caption,
				int duration) {
			this.index = index;
			this.startTime = startTime;
			this.path = path;
			this.thumbnail = thumbnail;
			this.caption = caption;
			this.duration = duration;
		}
	}

	/**
	 * Keeps insertion order; getClips hands out this same list, so changes made through it are
	 * what getClipArray later copies.
	 */
	private List<VideoClip> clips = new ArrayList<VideoClip>();

	/**
	 * Stays null until setSource is called.
	 */
	private VideoSource source;

	public static class VideoSource extends TrackItem {
		private String path;

		public VideoSource(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}
	}

	public VideoSource getSource() {
		return source;
	}

	/**
	 * Because the array is sized to the list, toArray fills it and returns it; an empty list gives
	 * a zero-length array.
	 */
	public VideoClip[] getClipArray() {
		VideoClip[] array = new VideoClip[clips.size()];
		return clips.toArray(array);
	}

	public List<VideoClip> getClips() {
		return clips;
	}

	public void setSource(VideoSource source) {
		this.source = source;
	}
}
