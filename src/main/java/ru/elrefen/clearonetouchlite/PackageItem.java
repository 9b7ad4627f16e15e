/*
 * Carries one app's package name, label, icon, selection flag and two byte counts. CacheSizeReload
 * fills in the package name and size, then sums getSize. Both size getters turn the stored bytes
 * into megabytes rounded up to two decimals, so the fields themselves stay raw.
 */
package ru.elrefen.clearonetouchlite;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PackageItem {
 private ApplicationInfo info;
 private String packageName;
 private String name;
 private Drawable icon;
 private boolean box;
 private float size;
 private float cacheSize;
public String getPackageName() {
	return packageName;
}
public void setPackageName(String packageName) {
	this.packageName = packageName;
}
public String getName() {
	return name;
}
public void setName(String name) {
	this.name = name;
}
public Drawable getIcon() {
	return icon;
}
public void setIcon(Drawable icon) {
	this.icon = icon;
}
public void setBox(boolean box) {
	this.box=box;
	
}
public boolean getBox(){
	return box;
}
public void setSize(float size) {
	this.size = size;
}
/**
 * Example: 1,500,000 bytes is 1.4305… MB and comes back as 1.44.
 */
public float getSize(){
	return round(size/1024f/1024f, 2);
}
public void setCacheSize(float sizeCache){
	this.cacheSize=sizeCache;
}
public float getCacheSize(){
	return round(cacheSize/1024f/1024f,2);
}
// Rounds up to two decimal places
private float round(float value, float scale){
	
	// new BigDecimal takes the exact binary value of the float, so a value just above two places
	// still rounds up. For example, 0.1f is 0.1000000015… and becomes 0.11. The scale is fixed at
	// 2 here.
	return (float) new BigDecimal(value).setScale(2,RoundingMode.UP).doubleValue();
}
public void setPackageInfo(ApplicationInfo info) {
this.info	= info;
}
public ApplicationInfo getPackageInfo(){
	return info;
}
}
