/*
 * Orders Integer node ids by descending score in the wrapped array, breaking equal scores by
 * ascending node id so that the sort order is fully determined.
 */
package es.belrivex.graph.pagerank;

import java.util.Comparator;

class RankComparator implements Comparator {
	double score[] = null;
	RankComparator(double score[]) {this.score = score;}
	public int compare( Object x, Object y) {
		int a = ((Integer)x).intValue();
		int b = ((Integer)y).intValue();
		if( score[a] > score[b] ) return -1;
		else if( score[a] < score[b] ) return 1;
	// Ties are broken by node id
		else if(a < b) return -1;
		else if (a > b) return 1;
		else return 0;
	}
}
