/*
 * Receives stream metadata results for one AudioItem and passes them back to the owning Audio50463
 * instance, together with that item.
 */
package com.telvoto.malayalamradionews;

final class Audio50463$16 implements StreamMetadataReader.Listener {
    final Audio50463 owner;
    final AudioItem item;

    Audio50463$16(Audio50463 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        Audio50463.access$3100(this.owner, this.item, streamMetadata);
    }

    @Override
    public final void onError(String content, int errorCode) {
        // Codes -1 and -3 store the returned content in the owner's lastBadHtml, replacing any
        // earlier value; -2, -4 and any other code are ignored.
        switch (errorCode) {
            case -1: 
            case -3: {
                this.owner.lastBadHtml = content;
                return;
            }
            case -2: 
            case -4: {
                return;
            }
        }
    }
}
