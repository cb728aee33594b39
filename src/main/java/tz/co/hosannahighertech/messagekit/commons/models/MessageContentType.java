/*
 * Image extends IMessage directly, not MessageContentType, and adds one nullable image URL.
 */
package tz.co.hosannahighertech.messagekit.commons.models;

import androidx.annotation.Nullable;

public interface MessageContentType extends IMessage {

	interface Image extends IMessage {

		@Nullable
		String getImageUrl();
	}
}
