/*
 * A Flowable that is also a Subscriber; serialized wraps it in SerializedSubject, returning it
 * unchanged if already serialized, so repeated calls never nest wrappers.
 */
package app.subject;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

public abstract class SubjectBase<T> extends Flowable<T> implements Subscriber<T>,Publisher<T>,FlowableSubscriber<T> {

	@SuppressWarnings("unchecked")
	public final SubjectBase<T> serialized(){
		if (this instanceof  SerializedSubject) {
			return this;
		}
		return new SerializedSubject(this);
	}
}
