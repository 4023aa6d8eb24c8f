/*
 * Holds three parallel, read-only tables of chat faces: a drawable, a code string and a tip per
 * index. Any code that maps between text and pictures relies on the same index meaning the same
 * face in all three.
 */
package com.valdalia.client.beans;

import com.valdalia.client.activity.R;

/**
 * The chat faces: faces[i] is shown with tips[i], and faceCode[i] is the text that stands for it.
 */
public class Emotion {

	public static final int[] faces = {
			R.drawable.e00d, R.drawable.e00e, R.drawable.e00f, R.drawable.e010, R.drawable.e011, R.drawable.e012,
			R.drawable.e020, R.drawable.e021, R.drawable.e022, R.drawable.e023, R.drawable.e03e, R.drawable.e056,
			R.drawable.e057, R.drawable.e058, R.drawable.e059, R.drawable.e05a, R.drawable.e105, R.drawable.e106,
			R.drawable.e107, R.drawable.e108, R.drawable.e10c, R.drawable.e11a, R.drawable.e11d, R.drawable.e13c,
			R.drawable.e22e, R.drawable.e22f, R.drawable.e230, R.drawable.e231, R.drawable.e326, R.drawable.e327,
			R.drawable.e328, R.drawable.e329, R.drawable.e32a, R.drawable.e32b, R.drawable.e32c, R.drawable.e32d,
			R.drawable.e32e, R.drawable.e32f, R.drawable.e330, R.drawable.e331, R.drawable.e334, R.drawable.e401,
			R.drawable.e402, R.drawable.e403, R.drawable.e404, R.drawable.e405, R.drawable.e406, R.drawable.e407,
			R.drawable.e408, R.drawable.e409, R.drawable.e40a, R.drawable.e40b, R.drawable.e40c, R.drawable.e40d,
			R.drawable.e40e, R.drawable.e40f, R.drawable.e410, R.drawable.e411, R.drawable.e412, R.drawable.e413,
			R.drawable.e414, R.drawable.e415, R.drawable.e416, R.drawable.e417, R.drawable.e418, R.drawable.e41d,
			R.drawable.e41e, R.drawable.e41f, R.drawable.e420, R.drawable.e421, R.drawable.e422, R.drawable.e427 };

	/**
	 * Each code is a one-char string, so a face takes exactly one char in message text.
	 */
	public static final String[] faceCode = {
			"\uE00D", "\uE00E", "\uE00F", "\uE010", "\uE011", "\uE012", "\uE020", "\uE021",
			"\uE022", "\uE023", "\uE03E", "\uE056", "\uE057", "\uE058", "\uE059", "\uE05A",
			"\uE105", "\uE106", "\uE107", "\uE108", "\uE10C", "\uE11A", "\uE11D", "\uE13C",
			"\uE22E", "\uE22F", "\uE230", "\uE231", "\uE326", "\uE327", "\uE328", "\uE329",
			"\uE32A", "\uE32B", "\uE32C", "\uE32D", "\uE32E", "\uE32F", "\uE330", "\uE331",
			"\uE334", "\uE401", "\uE402", "\uE403", "\uE404", "\uE405", "\uE406", "\uE407",
			"\uE408", "\uE409", "\uE40A", "\uE40B", "\uE40C", "\uE40D", "\uE40E", "\uE40F",
			"\uE410", "\uE411", "\uE412", "\uE413", "\uE414", "\uE415", "\uE416", "\uE417",
			"\uE418", "\uE41D", "\uE41E", "\uE41F", "\uE420", "\uE421", "\uE422", "\uE427" };

	/**
	 * The tips follow the same order and count as faces, 72 entries.
	 */
	public static final String[] tips = {
			"拳头", "赞", "第一", "石头", "胜利", "手掌", "问号", "感叹号", "爱心", "心碎", "音乐", "微笑",
			"大笑", "失望", "生气", "便便", "调皮", "色", "惊恐", "冷汗", "外星人", "恶魔", "火", "睡觉",
			"向上", "向下", "向左", "向右", "音符", "心动", "心跳", "丘比特", "蓝心", "绿心", "黄心", "紫心",
			"闪亮", "星星", "飞奔", "汗滴", "怒", "难过", "坏笑", "沮丧", "嘻嘻", "眨眼", "纠结", "抓狂",
			"困", "吐舌", "满足", "害怕", "口罩", "脸红", "无语", "流汗", "惊讶", "大哭", "笑哭", "哭",
			"愉快", "高兴", "愤怒", "飞吻", "亲亲", "拜托", "再见", "鼓掌", "OK", "差", "张开双手", "万岁" };
}
