package com.telrito.client.util.EventQ;

/**
 * A view that registers its GUI event listeners in one place.
 */
public interface GuiEventIniter {
	void initGuiEventLsnr();
}
