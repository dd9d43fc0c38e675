/*
 * Stores sprite rectangles as eight parallel int tables, each three rows by size columns, all
 * allocated together in the constructor.
 */
package com.belberex.bebops.model;

public class TransitionSpriteInfo
	{
		public int [][]frame_x;
		public int [][]frame_y;
		public int [][]frame_w;
		public int [][]frame_h;
		public int [][]spriteSourceSize_x;
		public int [][]spriteSourceSize_y;
		public int [][]spriteSourceSize_w;
		public int [][]spriteSourceSize_h;
		
		/**
		 * A negative size throws NegativeArraySizeException; every entry starts at zero.
		 */
		public TransitionSpriteInfo (int size)
		{
			frame_x=new int[3][size];
			frame_y=new int[3][size];
			frame_w=new int[3][size];
			frame_h=new int[3][size];
			spriteSourceSize_x=new int[3][size];
			spriteSourceSize_y=new int[3][size];
			spriteSourceSize_w=new int[3][size];
			spriteSourceSize_h=new int[3][size];
		}
	}
