/*
 * Shows the three sample slots of one quabebex layer in a RecyclerView. The constructor copies the
 * layer's three numbered sample field groups into ProbeHolder objects. Row holders created here
 * receive the activity and this adapter, and binding passes them only the row position. When a row
 * whose sample number is zero or below is attached, a suggested next number is written into its
 * number view.
 */
package app.quabebex.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.activity.quabebex_src.QuabebexActivity;
import com.pr.itsolutions.geoaid.types.QuabebexLayer;
import com.pr.itsolutions.geoaid.types.ProbeHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import app.dialog.ProbeRowHolder;

/**
 * Adapter over a fixed three-slot probe list for one quabebex layer; each slot mirrors one of the
 * layer's numbered probe field groups.
 */
public class ProbeAdapter extends RecyclerView.Adapter<ProbeRowHolder> {
    private final QuabebexActivity activity;
    /**
     * getItemCount returns this constant, not probeHolders.size(), so the list must hold at least
     * three holders.
     */
    private final int probeCount = 3;
    public Optional<Integer> textSize = Optional.empty();
    public List<ProbeHolder> probeHolders;

    public ProbeAdapter(QuabebexActivity activity, int layerNumber) {
        this.activity = activity;
        // The layer index must be valid for the quabebex's layer list; the holders are built once
        // here and are not rebuilt if the layer changes later.
        buildProbes(activity.getQuabebex().layers.get(layerNumber));
    }

    private void buildProbes(QuabebexLayer layer) {
        // Each holder is a new object filled from one field group: slot 0 uses the unsuffixed
        // fields, and slots 1 and 2 use the fields ending in 2 and 3.
        probeHolders = new ArrayList<>();
        ProbeHolder probe1 = new ProbeHolder();
        probe1.nrProby = layer.nr_proby;
        probe1.typProby = layer.typProby;
        probe1.proba = layer.proba;
        probe1.probaStrop = layer.probaStrop;
        probe1.probaSpag = layer.probaSpag;
        probeHolders.add(probe1);

        ProbeHolder probe2 = new ProbeHolder();
        probe2.nrProby = layer.nr_proby2;
        probe2.typProby = layer.typProby2;
        probe2.proba = layer.proba2;
        probe2.probaStrop = layer.probaStrop2;
        probe2.probaSpag = layer.probaSpag2;
        probeHolders.add(probe2);

        ProbeHolder probe3 = new ProbeHolder();
        probe3.nrProby = layer.nr_proby3;
        probe3.typProby = layer.typProby3;
        probe3.proba = layer.proba3;
        probe3.probaStrop = layer.probaStrop3;
        probe3.probaSpag = layer.probaSpag3;
        probeHolders.add(probe3);
    }

    @Override
    public void onBindViewHolder(@NonNull ProbeRowHolder holder, int position) {
        holder.bindProbe(position);
    }

    @NonNull
    @Override
    public ProbeRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout's parameters are resolved against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.probe_layout, parent, false);
        return new ProbeRowHolder(v, activity, this);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ProbeRowHolder holder) {
        int pos = holder.getAdapterPosition();
        // getAdapterPosition returns NO_POSITION while updates are pending, and this check keeps
        // probeHolders.get from being called with it. Only the view's text is set here, and
        // probeHolders is left unchanged.
        if (pos != RecyclerView.NO_POSITION && probeHolders.get(pos).nrProby <= 0) {
            holder.nrProbyView.setText(String.valueOf(holder.computeNextNrProby()));
        }
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public int getItemCount() {
        return probeCount;
    }
}
