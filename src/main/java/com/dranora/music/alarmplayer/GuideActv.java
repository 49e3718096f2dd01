/*
 * Pages through a seven-step guide. Three parallel arrays hold each page's image, title and text,
 * and GuideSet displays one page. The back and forward arrows move the shared index i by one and
 * redisplay the page. The close arrow returns to MainActivity and finishes this screen.
 */
package com.dranora.music.alarmplayer;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GuideActv extends AppCompatActivity {

    ImageView guide_img, img_back, img_vpered, img_close;
    TextView guide_title, guide_text;
    /**
     * Current page index; starts at the first page and is changed only by the arrow listeners.
     */
    int i = 0;
    //список руководств
    int[] img = { R.mipmap.ic_launcher, R.drawable.guide_img_2, R.drawable.guide_img_3, R.drawable.guide_img_4,
                    R.drawable.guide_img_5, R.drawable.guide_img_6, R.drawable.guide_img_7};
    int[] title = {R.string.guide_title_1, R.string.guide_title_2, R.string.guide_title_3,
                    R.string.guide_title_4, R.string.guide_title_5, R.string.guide_title_6,
                    R.string.guide_title_7};
    int[] text = {R.string.guide_text_1, R.string.guide_text_2, R.string.guide_text_3,
                    R.string.guide_text_4, R.string.guide_text_5, R.string.guide_text_6,
                    R.string.guide_text_7};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_actv);


        guide_img = findViewById(R.id.guide_img);
        guide_title = findViewById(R.id.guide_title);
        guide_text = findViewById(R.id.guide_text);
        img_back = findViewById(R.id.img_back);
        img_vpered = findViewById(R.id.img_vpered);
        img_close = findViewById(R.id.img_close);

        //Шрифт
        Typeface tf = ResourcesCompat.getFont(this, R.raw.font_guide);
        guide_title.setTypeface(tf);
        guide_text.setTypeface(tf);

        // Shows page 0 on open, which also hides the back arrow.
        GuideSet(0);

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                i--;
                GuideSet(i);
            }
        });

        img_vpered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                i++;
                GuideSet(i);
            }
        });

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GuideActv.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * The parameter shadows the field i, so this method only displays the page and never moves the
     * current index.
     */
    public void GuideSet(int i){
        guide_img.setImageResource(img[i]);
        guide_title.setText(title[i]);
        guide_text.setText(text[i]);

        // Hiding the arrows keeps i within 0..6: back is hidden on page 0 and forward on page 6.
        // Each end branch hides only one arrow and leaves the other as the previous page set it;
        // for example, moving from 5 to 6 keeps back visible.
        if (i==0) {
            img_back.setVisibility(View.INVISIBLE);
        }
        else if (i==6){
            img_vpered.setVisibility(View.INVISIBLE);
        }
        else {
            img_back.setVisibility(View.VISIBLE);
            img_vpered.setVisibility(View.VISIBLE);
        }
    }
    
    
}
