package com.sms.kontrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Operations menu opened by the main menu's Operaciones button. Each button opens one of the two
 * operations reports. Neither report reads extras, so plain intents are used.
 */
public class OperacionesMenu extends AppCompatActivity {
    Button btnTiempoMaquina;
    Button btnCanaPatioRueda;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operaciones_menu);

        btnTiempoMaquina = (Button) findViewById(R.id.btnTiempoMaquina);
        btnCanaPatioRueda = (Button) findViewById(R.id.btnCanaPatioRueda);

        btnTiempoMaquina.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(OperacionesMenu.this, ReporteTiempoMaquina.class);
                startActivity(intent);
            }
        });

        btnCanaPatioRueda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(OperacionesMenu.this, ReporteCanaPatioRueda.class);
                startActivity(intent);
            }
        });
    }
}
