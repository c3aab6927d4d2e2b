/*
 * Listener that passes a successful StreamMetadata result, with its AudioItem, to
 * Audio40795.access$3100, and keeps some failure text in lastBadHtml.
 */
package com.telvoto.malayalamradionews;

final class Audio40795$16 implements FiniteStateMachine.ResultListener {

	@Override
	public final void onResult(final StreamMetadata result) {
		Audio40795.access$3100(this$0, item, result);
	}
	
	Audio40795$16(Audio40795 audio40795, AudioItem audioitem) {
		this.this$0 = audio40795;
		this.item = audioitem;
	}

	@Override
	public final void onFailure(String responseText, int responseCode) {
		switch (responseCode) {
		// Only codes -3 and -1 keep the text; others are ignored.
		case -3:
		case -1:
			this$0.lastBadHtml = responseText;
			break;
		}
		
	}
	
	final Audio40795 this$0;
	final AudioItem item;
}
