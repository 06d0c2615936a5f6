/*
 * A Callable task that can also be asked to stop through cancel.
 */
package jp.co.talvito.bcp.library;

import java.util.concurrent.Callable;

/**
 * 中断できるタスク
 */
interface Cancelable<T> extends Callable<T> {
	void cancel();
}
