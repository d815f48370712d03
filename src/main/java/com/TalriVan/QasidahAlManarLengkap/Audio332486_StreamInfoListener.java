/*
 * Metadata download callback holding one Audio332486 and one item. Results go straight to the
 * owner's showTrackInfo with that item. Errors only update lastBadHtml, and only when the code is
 * -3 or -1.
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * Receives the metadata download for one item. A success is passed to the owner for display.
 */
final class Audio332486_StreamInfoListener implements MetadataLoadTask.DownloadListener {

    final Audio332486 owner;
    final AudioItem item;

    Audio332486_StreamInfoListener(Audio332486 audio332486, AudioItem audioitem) {
        super();
        owner = audio332486;
        item = audioitem;
    }

    @Override
    public final void onResult(LookupResult result)
    {
        // Unlike the error path, this passes both the captured item and the result on to the
        // owner.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 keep the message
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // The last such message overwrites any earlier one.
        owner.lastBadHtml = errorMessage;
    }
}
