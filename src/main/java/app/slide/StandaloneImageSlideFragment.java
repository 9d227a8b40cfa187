/*
 * Keeps an image slide on screen for its display duration while the fragment is resumed, then asks
 * the parent StandaloneFragment to move to the next slide. The timer starts again with the full
 * duration on each resume and is dropped on pause, so time shown before a pause does not count
 * toward the next advance.
 */
package app.slide;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import androidx.fragment.app.Fragment;

import app.standalone.StandaloneFragment;

import com.melrizo.player.view.slide.data.ImageSlideData;
import com.melrizo.player.view.slide.data.StandaloneImageSlideData;

import java.util.concurrent.TimeUnit;

public class StandaloneImageSlideFragment extends ImageSlide {

	private Disposable advanceTimer;

	public static StandaloneImageSlideFragment newInstance(StandaloneImageSlideData data, int index, int total) {
		StandaloneImageSlideFragment fragment = new StandaloneImageSlideFragment();
		fragment.setArguments(StandaloneImageSlideFragment.createArguments(data, index, total));
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.scheduleAdvance();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.cancelAdvance();
	}

	private void onImageTimeout(Long ignored) {
		// The timer result arrives on the main thread; a timeout that lands after pause is dropped.
		if (!this.isResumed()) {
			return;
		}
		notifyParentAdvance();
	}

	/**
	 * Only a StandaloneFragment parent is asked to advance; under any other parent the slide
	 * stays.
	 */
	private void notifyParentAdvance() {
		Fragment parent = this.getParentFragment();
		if (parent instanceof StandaloneFragment) {
			((StandaloneFragment) parent).advanceSlide();
		}
	}

	private void scheduleAdvance() {
		// Disposing the earlier timer keeps only one timeout pending, even if resume runs twice.
		if (this.advanceTimer != null) {
			this.advanceTimer.dispose();
		}
		ImageSlideData data = this.slideData;
		this.advanceTimer =
				Single.timer(data.displayDurationMillis(), TimeUnit.MILLISECONDS)
						.observeOn(schedulers.main())
						.subscribe(this::onImageTimeout);
	}

	private void cancelAdvance() {
		if (this.advanceTimer != null) {
			this.advanceTimer.dispose();
			this.advanceTimer = null;
		}
	}

}
