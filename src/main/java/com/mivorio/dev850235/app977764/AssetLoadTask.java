/*
 * Probes one asset track by opening a stream on its descriptor and reading a single byte. An
 * IOException from opening, reading or closing that stream gives a null result.
 */
package com.mivorio.dev850235.app977764;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that an asset track can be read. One that can hands on {@link LoadResult#none()} (an
 * asset has no stream data), one that can't hands on null. The descriptor is closed either way.
 */
final class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetLoadTask(Response response) {
		super(response);
	}

	@Override
	protected LoadResult doInBackground(AssetFileDescriptor... afds) {
		// Only the first descriptor is used; further arguments are ignored.
		AssetFileDescriptor afd = afds[0];
		try {
			InputStream in = afd.createInputStream();
			try {
				// The byte's value is ignored, and an end-of-stream -1 counts as a successful
				// read.
				in.read();
			} finally {
				in.close();
			}
			return LoadResult.none();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				afd.close();
			} catch (IOException e) {
				// The track was checked; a failed close changes nothing.
			}
		}
	}
}
