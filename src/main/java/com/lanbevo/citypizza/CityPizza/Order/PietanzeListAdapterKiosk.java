/*
 * Builds one kiosk menu row per Pietanza, filling the section header, title, description, price,
 * image, badges and quantity buttons from the item and from shared state reached through
 * Utility.mem(). Each getView call inflates a fresh row from the layout id given to the
 * constructor. The plus and minus buttons rewrite the item's entry in Utility.mem().ordine by
 * removing it by code and adding it back with the new quantity, then call oa.costruisciCart(true).
 * refreshQty reads the count back from the order into the row's box, so the box shows the order's
 * quantity rather than a local counter.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.lanbevo.citypizza.CityPizza.Core.RoundedTransformation;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PietanzeListAdapterKiosk extends ArrayAdapter<Pietanza>{
	
	/**
	 * Layout inflated for every row; the same id is also handed to ArrayAdapter.
	 */
	int crtLayout;
	private List<Pietanza> items;
	private Context context;
	private int wCol;
	/**
	 * When not empty, every row's section header loses its text, whatever its position.
	 */
	String navType;
	/**
	 * Used only to rebuild the cart after a plus or minus click.
	 */
	private OrderActivity oa;

	public PietanzeListAdapterKiosk(Context context, List<Pietanza> items, int wCol, int layoutResourceId, String navType, OrderActivity oa) {
		super(context, layoutResourceId, items);
		this.crtLayout = layoutResourceId;
		this.items = items;
		this.context = context;
		this.wCol = wCol;
		this.navType = navType;
		this.oa = oa;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// convertView is never reused, so each row gets new views and new listeners, and no state
		// from a previously shown item can leak into it.
		View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(crtLayout, parent, false);	
		// Any exception below, including one from Color.parseColor on a malformed colour string,
		// is only logged, and the row is returned as far as it was filled.
		try {
			
			final Pietanza pietanza = items.get(position);
			
			final Custom c = new Custom();
	
			TextView txtSez = view.findViewById(R.id.txtSezione);
			// The section header is shown only for the first item of each section
			if(position!=0 && items.get(position-1).sezione.equals(pietanza.sezione) || !navType.equals("")){
				
				// Rows without a visible header keep the header's height with empty text when
				// kioskMode is set and is not "0", so rows stay aligned; otherwise the header
				// collapses to height 0.
				if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && !Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("0")){
						
						ViewGroup.LayoutParams lpSez = txtSez.getLayoutParams();
						lpSez.height=c.getSectionHeight();
						txtSez.setLayoutParams(lpSez);
						txtSez.setText("");
	
						txtSez.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
						txtSez.getLayoutParams().height = c.getSectionHeight();
						txtSez.setPadding(20,0,0,5);
						c.colorSection(txtSez);
						c.setFontSection(txtSez);
				}else{
					ViewGroup.LayoutParams lpSez = txtSez.getLayoutParams();
					lpSez.height=0;
					txtSez.setLayoutParams(lpSez);
				}
				
			}else{
				
				// The header shows serviceName even though grouping compares sezione. For items in
				// sections A, A, B with an empty navType, positions 0 and 2 show a header and
				// position 1 does not.
				Log.i("GINGU","POSITION:" + position);
				ViewGroup.LayoutParams lpSez = txtSez.getLayoutParams();
				lpSez.height=c.getSectionHeight();
				txtSez.setLayoutParams(lpSez);
				txtSez.setText(pietanza.serviceName);
				
				
				txtSez.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
				txtSez.getLayoutParams().height = c.getSectionHeight();
				txtSez.setPadding(20,0,0,5);
				c.colorSection(txtSez);
				c.setFontSection(txtSez);
				
				
			}
			
			// Runs after either header branch, so in kioskMode "1" every header background is
			// transparent.
			if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && (Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))){		
				
				txtSez.setBackgroundColor(Color.parseColor("#00000000"));
			}
			

			final TextView txtTitle = view.findViewById(R.id.txtTitle);
			final TextView lblDescr = view.findViewById(R.id.lblDescr);

			// PrioritaDesc "1" prefers subtitle and falls back to summary when subtitle is empty;
			// any other value prefers summary and falls back to subtitle. The AXON branch further
			// down can still replace this text.
			if(pietanza.PrioritaDesc.equals("1")){
				
					if(!pietanza.subtitle.equals("")){
		
							lblDescr.setText(pietanza.subtitle);
						}
					else{
		
							lblDescr.setText(pietanza.summary);
						}
					
				}else{	
					
					if(pietanza.summary.equals("")){
						
						lblDescr.setText(pietanza.subtitle);
						
					}else{
						lblDescr.setText(pietanza.summary);
					}
					
				
				}
			
			Log.i("DESCRIZIONE FIL", lblDescr.getText().toString());
			
			
			TextView txtPriceItem = view.findViewById(R.id.txtPriceItem);
			// A discount is shown when FullPrice exceeds price: the full price is struck through
			// and the current price follows in red. For example, FullPrice 10 and price 8 give the
			// formatted 10 crossed out, then 8.
			if(pietanza.FullPrice>pietanza.price){
							
							// UnitMisPrezzo "N" means no per-unit suffix. The NFORMAT label is
							// appended only when it is neither empty nor the literal "NFORMAT".
							if(pietanza.UnitMisPrezzo.equals("N")){
								
								if(!Utility.mem().getLbl("NFORMAT").equals("") && !Utility.mem().getLbl("NFORMAT").equals("NFORMAT")){
										
										txtPriceItem.setText(
												Html.fromHtml("<strike>"+Utility.getPriceFormat(pietanza.FullPrice)+"</strike>" +
														" <font color='red'>" + Utility.getPriceFormat(pietanza.price) + Utility.mem().getLbl("NFORMAT") + "</font>"));
									
								}else{
									
									txtPriceItem.setText(
											Html.fromHtml("<strike>"+Utility.getPriceFormat(pietanza.FullPrice)+"</strike>" +
													" <font color='red'>" + Utility.getPriceFormat(pietanza.price) + "</font>"));

									
								}
								
							}else{
								
								// For any other unit the suffix is "/" plus the unit, so price 2.5
								// with unit "kg" reads as the formatted price followed by "/kg".
								txtPriceItem.setText(
										Html.fromHtml("<strike>"+Utility.getPriceFormat(pietanza.FullPrice)+"</strike>" +
												" <font color='red'>" + Utility.getPriceFormat(pietanza.price) + "/" + pietanza.UnitMisPrezzo + "</font>"));

								
							}
							
				}else{
					
							if(pietanza.UnitMisPrezzo.equals("N")){
								
								if(!Utility.mem().getLbl("NFORMAT").equals("") && !Utility.mem().getLbl("NFORMAT").equals("NFORMAT")){
								
									txtPriceItem.setText(Utility.getPriceFormat(pietanza.price) + "" + Utility.mem().getLbl("NFORMAT"));
								}else{
									txtPriceItem.setText(Utility.getPriceFormat(pietanza.price));
									
								}
							}else{
								
								txtPriceItem.setText(Utility.getPriceFormat(pietanza.price) + "/" + pietanza.UnitMisPrezzo);

								
							}
				}

			final ImageView imageCover = view.findViewById(R.id.imgCoverSez);
			ViewGroup.LayoutParams lp = imageCover.getLayoutParams();
			
			// feb "F" crops the cover to fill its box; any other value fits the whole image inside
			// it.
			if (pietanza.feb.equals("F")){
				
					imageCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}else{
					imageCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			
			Log.i("GINGU IMG", pietanza.img);
			
			
			imageCover.setAlpha(1.0f);
			// With no item image the shop logo is loaded from baseURLimage plus logoUrl, always
			// fitted, and lp keeps its original width.
			if(pietanza.img.equals("")){
				
				imageCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Glide.with(Utility.mem().ma).load(Utility.mem().baseURLimage + Utility.mem().logoUrl).skipMemoryCache(true).into(imageCover);
				
				
			}else{
				
				Log.i("GINGU","ROUNDO:" + pietanza.img);
				imageCover.setVisibility(View.VISIBLE);
				// The width change only takes effect when lp is reapplied after the image
				// branches.
				lp.width = 340;
				
				String imagePath = Utility.mem().baseURLimage + pietanza.img;
				// A path containing "http" is used as a full URL; any other path is appended to
				// baseURLimage.
				if (pietanza.img.contains("http")) imagePath = pietanza.img;
				
				boolean kiosk = false;
				
				if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")){		
					kiosk=true;
				}
				
				
				// In kioskMode "1", a layout that has imgCover gets a Glide load with centre crop
				// and 8px rounded corners. Otherwise imgCoverSez gets a 340x300 Picasso load,
				// cropped or fitted by feb.
				if(kiosk){
					
					try{
						final ImageView imgDelegated = view.findViewById(R.id.imgCover);
						
						if(imgDelegated!=null){
								Log.i("GINGU","LOADDD QUIII: " + imagePath);
								RequestOptions options = new RequestOptions();
								options.transform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCorners(8)));
								Glide.with(Utility.mem().ma).load(imagePath).skipMemoryCache(true).apply(options).into(imgDelegated);							
						}else{
							
							Log.i("GINGU","LOADDD 3: " + imagePath);
							if (pietanza.feb.equals("F")){
								Picasso.get().load(imagePath).resize(340, 300).centerCrop().into(imageCover);
							}else{
								Picasso.get().load(imagePath).resize(340, 300).centerInside().into(imageCover);
								
							}
							
						}
						
					}catch(Exception e){
						
						
						Log.i("GINGU","Load image failed");
					
					}
			
				}else{
					
					// Outside kioskMode "1", Picasso loads into imgCover as is, or into
					// imgCoverSez through RoundedTransformation(10, 4) when imgCover is absent.
					try{
						final ImageView imgDelegated = view.findViewById(R.id.imgCover);
						
						if(imgDelegated!=null){
								Picasso.get().load(imagePath).into(imgDelegated);
						}else{
							
							Picasso.get().load(imagePath).transform(new RoundedTransformation(10, 4)).into(imageCover);
						}
						
					}catch(Exception e){
							
							Log.i("GINGU","ERROR IMG:" + e.getMessage());
					}
					
				}
			}

			
			imageCover.setLayoutParams(lp);
				

			
			
			View viewSelected = view.findViewById(R.id.viewSelected);
			// Quantity already in the shared order for this item's code decides the row's selected
			// look.
			int quantPietanza = Utility.mem().ordine.quantPietanza(pietanza.code);
			
			// When the item is in the order, the title gains the count in ColorCart and the
			// selection marker is tinted; AXON kiosks keep the marker invisible. For example,
			// "Margherita", 2 and unit "pz" give "Margherita x 2 pz".
			if (quantPietanza>0){
				
				if(Utility.mem().ma.getResources().getString(R.string.kioskType)!=null && (Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON"))){		
					
					viewSelected.setVisibility(View.INVISIBLE);
					
				}else{
					
					viewSelected.setVisibility(View.VISIBLE);
					
				}				
				
					if(pietanza.UnitMisQta.equals("N")){
							txtTitle.setText(pietanza.value + " x " + quantPietanza);
					}else{
							txtTitle.setText(pietanza.value + " x " + quantPietanza + " " + pietanza.UnitMisQta);
					}
					
					txtTitle.setTextColor(Color.parseColor(Utility.mem().ColorCart));
					viewSelected.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);
									
			}else{		
					viewSelected.setVisibility(View.INVISIBLE);
					
					
					txtTitle.setText(pietanza.value);
					
					txtTitle.setTextColor(Color.parseColor(Utility.mem().ColorText));
					
			}
			
			// A non-empty pop text is shown in the pop colour; an empty one hides txtPop only on
			// AXON kiosks and otherwise leaves it as inflated.
			if(!pietanza.pop.equals("")){
				
				TextView txtPop = view.findViewById(R.id.txtPop);
			    
				txtPop.setText(pietanza.pop);
				c.setFontText(txtPop, false, 20);
				
				txtPop.setTextColor(Utility.mem().ma.getResources().getColor(R.color.pop));

			}else{
				
				if(Utility.mem().ma.getString(R.string.kioskType)!=null && (Utility.mem().ma.getString(R.string.kioskType).equals("AXON"))){
					
					TextView txtPop = view.findViewById(R.id.txtPop);
					txtPop.setVisibility(View.GONE);
				}
				
			}
			
			
			// Badge colour and size are reset here because a sold-out item overwrites them further
			// down.
			TextView txtScontistica = view.findViewById(R.id.txtScontistica);
			txtScontistica.setBackgroundColor(Color.parseColor("#FF0000"));
			txtScontistica.setTextSize(16);
		
			if(pietanza.Scontistica>0){
				
				txtScontistica.setText("-" + pietanza.Scontistica + "%");
				
				
				// Zero decimals are used, so a Scontistica of 15.0 shows as "-15%".
				txtScontistica.setText("-" + String.format("%.0f",pietanza.Scontistica) + "%");
				
				txtScontistica.setVisibility(View.VISIBLE);
			}else{
				
				txtScontistica.setVisibility(View.INVISIBLE);
				
			}
			
			// The price is hidden only when both prices are zero or negative.
			if(pietanza.FullPrice<=0 && pietanza.price<=0){
				
				txtPriceItem.setVisibility(View.INVISIBLE);
				
				
			}
			
			txtPriceItem.setTextColor(Color.parseColor(Utility.mem().ColorPrice));
			
			// On AXON kiosks a non-empty summary always wins over the PrioritaDesc choice made
			// earlier.
			if(Utility.mem().ma.getResources().getString(R.string.kioskType)!=null && (Utility.mem().ma.getResources().getString(R.string.kioskType).equals("AXON"))){	
				
				if(!pietanza.summary.equals("")){
					
					lblDescr.setText(pietanza.summary);

				}
				
				
			}
		
			// Composite products show a label instead of a price; visibility and colour still come
			// from the earlier steps.
			if(pietanza.TipoProdotto.equals("C")){
				
			
				
				txtPriceItem.setText(Utility.mem().getLbl("PRODOTTOCOMPOSTO"));
					
			}
				
			Typeface poppins = c.getFont("Poppins-SemiBold");
			txtTitle.setTypeface(poppins);
					
			Typeface fontCustom = c.getFont("SourceSansPro-Regular");
			lblDescr.setTypeface(fontCustom);
			
			txtPriceItem.setTypeface(poppins);
			
			c.setFontText(txtTitle, true, 25);
			
			c.setFontText(lblDescr, false, 18);
					
	        c.setFontText(txtPriceItem, true, 20);
	        
	        
	        c.setStyle(lblDescr, "DESCRIZIONEPRODOTTO");
	        
	        c.setFontTextLeaveColor(txtPriceItem, true, 18);
	        
	        
	        c.setFontText(txtScontistica, true, 16);
	        txtScontistica.setTextColor(Color.parseColor("#FFFFFF"));
			
			
			// Sold-out handling comes after the discount badge, so it replaces any discount with a
			// grey label, dims the image to 30% and hides the price. Quantity buttons are also
			// hidden for these items.
			if(pietanza.esaurito.equals("1")){
				
				 txtScontistica.setVisibility(View.VISIBLE);
				 txtScontistica.setBackgroundColor(Color.parseColor("#999999"));
				 txtScontistica.setText(Utility.mem().getLbl("Sold out"));
				 txtScontistica.setTextSize(14);
				 imageCover.setAlpha(0.3f);
				 txtPriceItem.setVisibility(View.INVISIBLE);
				
			}
			

			// In kioskMode "1", a name over 70 characters becomes its first 70 plus "...". Because
			// this rebuilds the title from value, any " x quantity" suffix set earlier is dropped.
			if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && (Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))){		
			
				if(pietanza.value.length()>70){
					String titoloLimite = pietanza.value.substring(0,70);
					txtTitle.setText(titoloLimite + "...");
				}
				
			}
				
				//BOTTONI QUANTITA

				final TextView txtMeno = view.findViewById(R.id.txtMENO);
				final TextView txtPiu = view.findViewById(R.id.txtPIU);
				final TextView txtQuantBox = view.findViewById(R.id.txtQuantBox);
				txtQuantBox.setTypeface(c.getFont("Poppins-SemiBold"));
				c.setFontText(txtQuantBox, true, 35);
				
				Log.i("GINGU","CONTROLLO NOME:" + txtTitle.getText() + " TIPI:" + pietanza.TipiIngredienti + " --- ");
				
				// Quantity buttons appear only for items with no ingredient types that are not
				// sold out; otherwise they turn INVISIBLE and still take up space.
				if(pietanza.TipiIngredienti.equals("")&&!pietanza.esaurito.equals("1")){
					
					txtMeno.setVisibility(View.VISIBLE);
					txtPiu.setVisibility(View.VISIBLE);
					txtQuantBox.setVisibility(View.VISIBLE);
					
					txtMeno.setOnClickListener(new View.OnClickListener() {
					      
			            @Override
			            public void onClick(View v) {
			                
			        		
			            	try {
							
			            		// A non-numeric box text throws here and the click is only logged.
			            		int quant = Integer.parseInt(txtQuantBox.getText().toString());
			            		
			            		// Minus stops at zero: 3 becomes 2, while 0 stays 0.
			            		if(quant<=0){
			            			
			            			quant = 0;
			            			
			            		}else{
			            			
			            			quant = quant - 1;
			            		}
			            		
			            		txtQuantBox.setText("" + quant);
			            		
			            		// Every entry with this code is removed first, and the item is
			            		// re-added only for a positive count, so reaching 0 drops it from
			            		// the order.
			            		Utility.mem().ordine.rimuoviQuestiProdotti(pietanza.code);
			            		if(quant>0){
			            			pietanza.quantita = quant;		            		
				            		Utility.mem().ordine.pietanze.add(pietanza);
				            	}
			            		
			            		oa.costruisciCart(true);
			            		

							} catch (Exception e) {
								Log.i("GINGU", "ERRORE SET QUANTITA:" + e.getMessage());
							}
			            	
			            }
			        });
					
					txtPiu.setOnClickListener(new View.OnClickListener() {
					      
			            @Override
			            public void onClick(View v) {
			                
			            	
			            	try {
								int quant = Integer.parseInt(txtQuantBox.getText().toString());
								
			            			            			            		
			            		// Plus is capped at MaxOrdinabile: with a maximum of 5, a box
			            		// showing 2 becomes 3 and a box showing 5 stays 5.
			            		if(quant>=pietanza.MaxOrdinabile){
			            			
			            			quant = pietanza.MaxOrdinabile;
			            			
			            		}else{
			            			
			            			quant = quant + 1;
			            		}
			            		
			            		txtQuantBox.setText("" + quant);
			            		
			            		//se esiste quella chiave nella quantita la rimuovo!
			            		Log.i("GINGU", "CODE " + pietanza.code);
			            		Utility.mem().ordine.rimuoviQuestiProdotti(pietanza.code);
			            		// The order stores this same list object, so quantita is shared
			            		// between the adapter's item and the order entry.
			            		pietanza.quantita = quant;
			            		Utility.mem().ordine.pietanze.add(pietanza);
			            		oa.costruisciCart(true);
			            		

							} catch (Exception e) {
								Log.i("GINGU", "ERRORE SET QUANTITA");
							}
			            	
			            }
			        });
					
					c.setFontText(txtQuantBox, false, 26);
					
					
					Log.i("GINGU","CODICE:" + pietanza.code + " -- " +  pietanza.value + " -- "  +  Utility.mem().ordine.quantPietanzaByPietanza(pietanza.code));
					
					Log.i("GINGU","CODICE:" + Utility.mem().ordine.quantPietanzaByPietanza(pietanza.code));
					
					// Seeds the box from the order so a freshly inflated row shows the current
					// count instead of the layout's default text.
					refreshQty(pietanza, view);	
					
					txtQuantBox.invalidate();
					
					// Setting a listener makes the box clickable, so taps on it are consumed and
					// do nothing.
					txtQuantBox.setOnClickListener(new View.OnClickListener() {
					      
			            @Override
			            public void onClick(View v) {
			            }
			        });
					
				}else{
					
						txtMeno.setVisibility(View.INVISIBLE);
						 
						 txtPiu.setVisibility(View.INVISIBLE);
						 
						txtQuantBox.setVisibility(View.INVISIBLE);
						
						
				}
				
				///FINE BOTTONI

				view.refreshDrawableState();
				
				c.initScreenKiosk(view, "ITEMMENU", Utility.mem().ma);
				
		}catch (Exception ex) {
			
			Log.i("GINGU", "ERROR:" + ex.getMessage());
		}
			return view;
	}


	/**
	 * Writes the order's quantity for the item's code into the row's box. It uses
	 * quantPietanzaByPietanza, while the title uses quantPietanza.
	 */
	public void refreshQty(final Pietanza pietanza, View view){
		final TextView txtQuantBox = view.findViewById(R.id.txtQuantBox);

		txtQuantBox.setText("" + Utility.mem().ordine.quantPietanzaByPietanza(pietanza.code));
		
	 }
	
}
