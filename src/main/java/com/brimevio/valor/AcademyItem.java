/*
 * Field-only record: two titles, an image id, four integers and a time string.
 */
package com.brimevio.valor;

public class AcademyItem {
    String title;

    String subtitle;

    int imResource;

    int r_c;

    int r_w;

    int r_i;

    int pop;

    String time;
}
