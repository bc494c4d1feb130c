/*
 * An immutable description of one playable row, with a Parcel form so items can be written into a
 * Parcel and read back. The class does not override equals, so isSame gives value equality over
 * every field, and the playlist and the player use it to tell whether two rows are the same one.
 */
package com.mivorio.dev258918.app241386;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One row of a playlist. The location is a URL, or for an asset the name of a file in the
 * playlist's asset folder.
 */
public class AudioItem implements Parcelable {
	private final String title;
	private final String heading;
	private final String episode;
	private final String subtitle;
	private final String description;
	private final String location;
	private final PlaybackSource source;
	private final boolean showsLocation;

	public AudioItem(String title, String heading, String episode, String subtitle, String description, String location, PlaybackSource source, boolean showsLocation) {
		this.title = title;
		this.heading = heading;
		this.episode = episode;
		this.subtitle = subtitle;
		this.description = description;
		this.location = location;
		this.source = source;
		this.showsLocation = showsLocation;
	}

	public String getTitle() {
		return title;
	}

	public String getHeading() {
		return heading;
	}

	public String getEpisode() {
		return episode;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getDescription() {
		return description;
	}

	public String getLocation() {
		return location;
	}

	public PlaybackSource getSource() {
		return source;
	}

	// Whether labels of this item end with its location
	public boolean showsLocation() {
		return showsLocation;
	}

	// Only an on-demand stream can be downloaded: assets are local and live streams never end
	public boolean isDownloadable() {
		return source == PlaybackSource.STREAM;
	}

	public boolean isAsset() {
		return source == PlaybackSource.ASSET;
	}

	// Two items are the same when every field is; two nulls are the same too
	public static boolean isSame(AudioItem a, AudioItem b) {
		// If one side is null, the result is true only when both are.
		if (a == null || b == null) {
			return a == b;
		}
		// TextUtils.equals counts two null strings as equal, so rows that both leave, say, the
		// heading empty still match.
		return TextUtils.equals(a.title, b.title) && TextUtils.equals(a.heading, b.heading)
				&& TextUtils.equals(a.episode, b.episode) && TextUtils.equals(a.subtitle, b.subtitle)
				&& TextUtils.equals(a.description, b.description) && TextUtils.equals(a.location, b.location)
				&& a.source == b.source && a.showsLocation == b.showsLocation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the read order in createFromParcel, field for field.
		out.writeString(title);
		out.writeString(heading);
		out.writeString(episode);
		out.writeString(subtitle);
		out.writeString(description);
		out.writeString(location);
		// The source is written by its enum name, so it must not be null; valueOf turns the name
		// back into the enum when the item is read.
		out.writeString(source.name());
		// The boolean goes as 1 or 0, and any non-zero int reads back as true.
		out.writeInt(showsLocation ? 1 : 0);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the six strings come back in the order
			// they were written, which is the constructor's order.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), PlaybackSource.valueOf(in.readString()), in.readInt() != 0);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
