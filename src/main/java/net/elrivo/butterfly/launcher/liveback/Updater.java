package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;

/***
 * 
 * 更新接口
 *
 */

public interface Updater {
	/**
	 * 更新之前被调用
	 */
	public abstract void preUpdate();
	/**
	 * 更新时被调用
	 */
	public abstract void update();
	/**
	 * 更新之后被调用
	 */
	public abstract void postUpdate();
	/**
	 * 设定weight
	 */
	public abstract void setWeight(float weight);
	/**
	 * 获取此对象连接的Context
	 * @return Context
	 */
	public abstract Context getContext();
}
