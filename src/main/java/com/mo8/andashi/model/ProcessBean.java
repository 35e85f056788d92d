/*
 * Describes one running process for display and cleanup, with optional child processes grouped
 * beneath it as a tree. The aggregate methods fold over the children: getMemoryAll sums
 * recursively, getImprotanceAll takes the lowest importance of the process and its direct
 * children, and isIgnoreAll reports whether the process or any direct child is ignored. getPkgInfo
 * and getChilds create empty objects on first access, so callers need no null checks. Equality and
 * hashing depend only on the package name inside pkgInfo.
 */
package com.mo8.andashi.model;

import android.text.TextUtils;

import com.mo8.andashi.rest.entites.PkgInfo;

import java.util.ArrayList;

/**
 * 系统运行的进程
 * 
 */
public class ProcessBean {
	/** Android分配给应用程序的进程ID uid */
	private int uid;
	/** 进程ID */
	private int pid;
	/** 用户进程的名字 */
	private String processName;
	/** 占用内存的大小 */
	private int memory;

	/** 系统进程标识 */
	private boolean isSystem;
	/** 进程启动时间 */
	private long startTime;
	/**
	 * Owning package; its package name is the only value that equals and hashCode compare.
	 */
	private PkgInfo pkgInfo;

	/** 是否忽略、是否加入到白名单、是否关闭进程、是否正运行 */
	private boolean isIgnore, isWhiteList, isChecked, isRunning, isExpanded,
			isSuggestClose;

	/**
	 * Importance value; getImprotanceAll reports the smallest number across a process and its
	 * children.
	 */
	private int improtance;
	
	/**
	 * Child processes shown under this one; null until getChilds or setChilds is called.
	 */
	private ArrayList<ProcessBean> childs;

	public PkgInfo getPkgInfo() {
		// Creating the empty PkgInfo also affects equals: afterwards this bean no longer equals a
		// bean whose pkgInfo is still null.
		if (pkgInfo == null) {
			pkgInfo = new PkgInfo();
		}
		return pkgInfo;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public boolean isSuggestClose() {
		return isSuggestClose;
	}

	public void setSuggestClose(boolean isSuggestClose) {
		this.isSuggestClose = isSuggestClose;
	}

	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
	}

	public ArrayList<ProcessBean> getChilds() {
		return childs == null ? childs = new ArrayList<ProcessBean>() : childs;
	}

	public void setChilds(ArrayList<ProcessBean> childs) {
		this.childs = childs;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isIgnoreAll(){
		// Only direct children are checked, not grandchildren; the later returns yield the own
		// flag, which is false by then.
		if(isIgnore){
			return true;
		}if(childs == null || childs.size() == 0){
			return isIgnore;
		}else {
			for (int i = 0; i < childs.size(); i++) {
				if(childs.get(i).isIgnore){
					return true;
				}
			}
			return isIgnore;
		}
	}
	
	public boolean isIgnore() {
		return isIgnore;
	}

	public int getImprotance() {
		return improtance;
	}
	
	
	public int getImprotanceAll() {
		// Keeps the minimum, e.g. own 300 with children 100 and 400 gives 100; children's own
		// children are not consulted.
		int improtanceTemp = improtance;
		if(childs != null && childs.size() != 0){
			for (int i = 0; i < childs.size(); i++) {
				if(improtanceTemp > childs.get(i).getImprotance()){
					improtanceTemp = childs.get(i).getImprotance();
				}
			}
		}
		return improtanceTemp;
	}

	public void setImprotance(int improtance) {
		this.improtance = improtance;
	}

	public boolean isWhiteList() {
		return isWhiteList;
	}

	public void setWhiteList(boolean isWhiteList) {
		this.isWhiteList = isWhiteList;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public void setIgnore(boolean isIgnore) {
		this.isIgnore = isIgnore;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public int getMemory() {
		return memory;
	}

	
	/**
	 * Sum of own and children's memory (their children's included) as an int, e.g. 1000 + 200 + 300 = 1500.
	 */
	public int getMemoryAll() {
		int memoryTemp = memory;
		if(childs != null && childs.size() != 0){
			for (int i = 0; i < childs.size(); i++) {
				memoryTemp += childs.get(i).getMemoryAll();
			}
		}
		return memoryTemp;
	}
	
	public void setMemory(int memory) {
		this.memory = memory;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ProcessBean that = (ProcessBean) o;

		// Equal when both lack a PkgInfo, or both have one and TextUtils.equals matches their
		// package names, which also treats two null names as equal.
		if (pkgInfo != null ? that.pkgInfo == null || !TextUtils.equals(pkgInfo.getPkgName(),
				that.pkgInfo.getPkgName()) : that.pkgInfo != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Matches equals: hashes the package name, or 0 when no PkgInfo or package name was set.
		return pkgInfo != null && pkgInfo.getPkgName() != null ? pkgInfo.getPkgName().hashCode() : 0;
	}
}
