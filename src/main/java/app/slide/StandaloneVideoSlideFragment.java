/*
 * Cuts a standalone video short after a configured number of milliseconds and otherwise advances
 * when playback ends, handing each move to the parent StandaloneFragment. seekIfNeeded starts the
 * cut-off timer on resume and again when the player reports ready. seekPending marks a pending
 * timer so that onEnded leaves the advance to it.
 */
package app.slide;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import androidx.fragment.app.Fragment;

import app.standalone.StandaloneFragment;

import com.melrizo.player.view.slide.data.StandaloneVideoSlideData;

import java.util.concurrent.TimeUnit;

public class StandaloneVideoSlideFragment extends VideoSlideFragment {

	/**
	 * True from scheduling until the timer fires or is cancelled.
	 */
	private boolean seekPending;
	private Disposable seekTimer;

	public static StandaloneVideoSlideFragment newInstance(StandaloneVideoSlideData data, int index, int total) {
		StandaloneVideoSlideFragment fragment = new StandaloneVideoSlideFragment();
		fragment.setArguments(StandaloneVideoSlideFragment.createArguments(data, index, total));
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.seekIfNeeded();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.cancelSeek();
	}

	@Override
	public void onReady() {
		super.onReady();
		if (!this.isResumed()) {
			return;
		}
		this.seekIfNeeded();
	}

	@Override
	public void onEnded() {
		// Advances here only when resumed, with no cut-off timer pending, and only if the parent
		// accepted the move; in every other case the base class handles the end.
		if (this.isResumed() && !this.seekPending && this.advanceIfVisible()) {
			return;
		}
		super.onEnded();
	}

	private void onSeekTimeout(Long ignored) {
		// Cleared before the resumed check, so even a dropped timeout leaves no pending flag.
		this.seekPending = false;
		if (!this.isResumed()) {
			return;
		}
		this.advanceIfVisible();
	}

	private boolean advanceIfVisible() {
		Fragment parent = this.getParentFragment();
		if (parent instanceof StandaloneFragment) {
			return ((StandaloneFragment) parent).advanceSlide();
		}
		return false;
	}

	private void seekIfNeeded() {
		long seekMillis = ((StandaloneVideoSlideData) this.slideData).seekMillis;
		// Schedules only when resumePending is set and seekMillis is positive and shorter than the
		// video. For example, 30000 ms on a 120000 ms video advances after 30 s, while 0 or a
		// value at or past the duration leaves the end to onEnded. Each call restarts the full
		// delay.
		if (this.videoView != null && this.resumePending && seekMillis > 0 && this.videoView.getDuration() > seekMillis) {
			this.scheduleSeek(seekMillis);
		}
	}

	private void scheduleSeek(long seekMillis) {
		if (this.seekTimer != null) {
			this.seekTimer.dispose();
		}
		this.seekPending = true;
		this.seekTimer =
				Single.timer(seekMillis, TimeUnit.MILLISECONDS)
						.observeOn(schedulers.main())
						.subscribe(this::onSeekTimeout);
	}

	private void cancelSeek() {
		this.seekPending = false;
		if (this.seekTimer != null) {
			this.seekTimer.dispose();
			this.seekTimer = null;
		}
	}

}
