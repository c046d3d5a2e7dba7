/*
 * Keeps static registries of activities, services and fragments and lets callers look up a
 * registered activity. Activities and services go both into their own set and into a shared
 * context set that has(Context) checks. Fragments have a separate set and lock. The sets hold
 * strong references, so every add needs a matching remove. Lookups return whichever activity
 * HashSet iteration yields, not the latest one registered.
 */
package com.ixralor.goods;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.HashSet;
import java.util.Iterator;

public class contextManager {
	/** All activities */
	private static final HashSet<Activity> s_activities = new HashSet<Activity>();
	/** All contextes */
	private static final HashSet<Context> s_contextes = new HashSet<Context>();
	/** All services */
	private static final HashSet<android.app.Service> s_services = new HashSet<android.app.Service>();
	/** All fragments */
	private static final HashSet<Fragment> s_fragments = new HashSet<Fragment>();

	/** synchronization object */
	private static final Object s_contextMutex = new Object();
	/** synchronization object */
	private static final Object s_fragMutex = new Object();


	/**
	 * Проверяет, зарегистрирован ли данный контекст
	 * */
	static boolean has(Context context) {
		// Sees activities and services alike, because both are also added to s_contextes.
		synchronized (s_contextMutex) {
			return s_contextes.contains(context);
		}
	}

	/**
	 * Проверяет, зарегистрирован ли данный фрагмент
	 * */
	static boolean has(Fragment fragment) {
		synchronized (s_fragMutex) {
			return s_fragments.contains(fragment);
		}
	}

	/**
	 * One lock, s_contextMutex, guards the activity, service and shared context sets; a null set
	 * or element is ignored without error.
	 */
	private static <T extends Context> void add(HashSet<T> storage, T context) {
		if (storage != null && context != null)
			synchronized (s_contextMutex) {
				storage.add(context);
			}
	}

	/**
	 * Fragment sets use their own lock, so fragment calls never wait on context calls.
	 */
	private static <T extends Fragment> void add(HashSet<T> storage, T fragment) {
		if (storage != null && fragment != null)
			synchronized (s_fragMutex) {
				storage.add(fragment);
			}
	}

	private static <T extends Context> void rem(HashSet<T> storage, T context) {
		if (storage != null && context != null)
			synchronized (s_contextMutex) {
				storage.remove(context);
			}
	}

	private static <T extends Fragment> void rem(HashSet<T> storage, T fragment) {
		if (storage != null && fragment != null)
			synchronized (s_fragMutex) {
				storage.remove(fragment);
			}
	}



	/**
	 *  Добавить активити
	 * */
	static void addActivity(Activity activity){
		// Both adds are needed: getActivity scans s_activities while has(Context) only checks
		// s_contextes.
		add(s_activities, activity);
		add(s_contextes, activity);

		logger.d(String.format("ADD activities: %d; contextes: %d; act=%s", s_activities.size(), s_contextes.size(), activity), info.DEBUG_CONTEXT_MANAGER);
	}

	/**
	 *  Добавить сервис
	 * */
	static void addService(android.app.Service service) {
		add(s_services, service);
		add(s_contextes, service);
	}

	/**
	 *  Добавить фрагмент
	 * */
	static void addFragment(Fragment fragment) {
		// Fragments are not contexts, so they go only into the fragment set.
		add(s_fragments, fragment);
	}


	/**
	 *  Удалить активити
	 ** */
	static void remActivity(Activity activity) {
		// Removes from both sets so has(Context) stops reporting the activity.
		rem(s_activities, activity);
		rem(s_contextes, activity);

		logger.d(String.format("REM activities: %d; contextes: %d; act=%s", s_activities.size(), s_contextes.size(), activity), info.DEBUG_CONTEXT_MANAGER);
	}

	/**
	 *  Удалить сервис
	 * */
	static void remService(android.app.Service service) {
		rem(s_services, service);
		rem(s_contextes, service);
	}

	/**
	 * Удалить фрагмент
	 * */
	static void remFragment(Fragment fragment) {
		rem(s_fragments, fragment);
	}


	/**
	 * Получить первую активити
	 * */
	static Activity getActivity() {
		// HashSet order is unrelated to registration order, so with several activities registered
		// the one returned is arbitrary.
		synchronized (s_contextMutex) {
			if (!s_activities.isEmpty()) {
				Iterator<Activity> it = s_activities.iterator();
				if (it != null && it.hasNext())
					return it.next();
			}

			return null;
		}
	}

	static ActivityShowcase getActivityShowcase() {
		synchronized (s_contextMutex) {
			if (!s_activities.isEmpty()) {
				ActivityShowcase result = null;
				Activity activity;
				// Scans under the lock and returns the first ActivityShowcase met in iteration
				// order, or null when none is registered.
				for (Iterator<Activity> it = s_activities.iterator(); it.hasNext(); ) {
					activity = it.next();
					if (activity != null && activity instanceof ActivityShowcase) {
						result = (ActivityShowcase) activity;
						break;
					}
				}
				return result;
			}

			return null;
		}
	}

} // contextManager
