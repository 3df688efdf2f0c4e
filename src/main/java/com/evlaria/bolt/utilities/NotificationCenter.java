/*
 * Publish/subscribe hub: a static map from topic name to an Observable, created on the first
 * subscribe. publish notifies that topic's observers with the given params and does nothing for
 * unknown or null topics.
 */
package com.evlaria.bolt.utilities;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public final class NotificationCenter {
	private static HashMap<String, TopicObservable> topics = new HashMap<String, TopicObservable>();

	public static void subscribe(String topicName, Observer listener) {
		if (topicName != null) {
			TopicObservable observable = topics.get(topicName);
			if (observable == null) {
				observable = new TopicObservable();
				topics.put(topicName, observable);
			}

			observable.addObserver(listener);
		}
	}

	public static void publish(String topicName, Object params) {
		if (topicName != null) {
			TopicObservable observable = topics.get(topicName);
			if (observable != null) {
				observable.setChanged();
				observable.notifyObservers(params);
			}
		}
	}

	static final class TopicObservable extends Observable {
		/**
		 * Redeclares the protected java.util.Observable method inside this package so publish can
		 * call it; without the changed flag, notifyObservers would skip every observer.
		 */
		@Override
		protected final void setChanged() {
			super.setChanged();
		}
	}
}
