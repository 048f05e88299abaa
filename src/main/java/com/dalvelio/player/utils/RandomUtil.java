package com.dalvelio.player.utils;

import java.util.ArrayList;

/**
 * <p>title:RandomUtil</p>
 * <p>description:Non-repeating random numbers</p>
 */
public class RandomUtil {

	private ArrayList<Integer> arrOriginal = new ArrayList<Integer>();

	private ArrayList<Integer> arrDrawn = new ArrayList<Integer>();

	private int _length;

	private int _oriRanNumber;

	/**
	 * 
	 * @param length
	 *            the length
	 * @param oriRanNumber
	 *            primitive random number
	 */
	public RandomUtil(int length, int oriRanNumber) {
		setLength(length);
		setOriRanNumber(oriRanNumber);
	}

	/**
	 * set length
	 * 
	 * @param value
	 */
	public void setLength(int value) {
		_length = value;
		arrOriginal.clear();
		for (int i = 0; i < _length; i++) {
			arrOriginal.add(i);
		}
		// Re-seeding clamps oriRanNumber to the new range and drops the values drawn in the old
		// one; the constructor then sets the given number.
		setOriRanNumber(getOriRanNumber());
	}

	/**
	 * get length
	 * 
	 * @return
	 */
	public int getLength() {
		return _length;
	}

	/**
	 * set a primitive random number
	 * 
	 * @param value
	 */
	public void setOriRanNumber(int value) {

		if (getLength() == 0) {
			value = 0;
		} else if (value >= getLength()) {
			value = getLength() - 1;
		} else if (value < 0) {
			value = 0;
		}

		_oriRanNumber = value;

		// clear arr and re-insert oriRanNumber into arr
		arrDrawn.clear();
		if (arrDrawn.indexOf(_oriRanNumber) == -1)
			arrDrawn.add(_oriRanNumber);
	}

	/**
	 * get a primitive random number
	 * 
	 * @return
	 */
	public int getOriRanNumber() {
		return _oriRanNumber;
	}

	/**
	 * get random number
	 * 
	 * @param length
	 *            random's range
	 * @return
	 */
	public int getRandomNumber(int length) {

		// Passing -1 keeps the current length.
		if (getLength() != length && length != -1)
			setLength(length);

		if (getLength() == 0) {
			arrDrawn.clear();
			return -1;
		}

		if (getLength() == 1) {
			arrDrawn.clear();
			return 0;
		}

		// Once every index is drawn, a new cycle is seeded with oriRanNumber, and that value is
		// returned.
		if (arrDrawn.size() >= arrOriginal.size()) {
			arrDrawn.clear();
			if (arrDrawn.indexOf(getOriRanNumber()) == -1)
				arrDrawn.add(getOriRanNumber());
			return getOriRanNumber();
		}

		return recursionJudge((int) (Math.random() * getLength()));
	}

	/**
	 * recursion judge
	 * 
	 * @param ranNum
	 *            random Num
	 * @return
	 */
	public int recursionJudge(int ranNum) {

		// Retries until an undrawn value comes up. With one value left out of n, this takes about
		// n tries, and each try adds a stack frame.
		if (arrDrawn.indexOf(ranNum) == -1)
			arrDrawn.add(ranNum);
		else
			ranNum = recursionJudge((int) (Math.random() * getLength()));

		return ranNum;
	}
}
