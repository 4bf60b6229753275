-- erpnext.accounts.party.get_party_details for a Supplier Quotation; binds party_type, party
select s.name as supplier, s.supplier_name, s.supplier_type,
	s.default_currency as currency, s.default_price_list as buying_price_list,
	a.name as supplier_address, a.address_display,
	k.name as contact_person, k.contact_display, k.email_id as contact_email, k.mobile_no as contact_mobile
from ${USER-SCHEMA}."tabSupplier" s
left join lateral (select x.name, concat_ws(', ', x.address_line1, x.address_line2, x.city, x.pincode, x.country) as address_display
	from ${USER-SCHEMA}."tabAddress" x where x.supplier = s.name order by x.is_primary_address desc, x.name limit 1) a on true
left join lateral (select y.name, concat_ws(' ', y.first_name, y.last_name) as contact_display, y.email_id, y.mobile_no
	from ${USER-SCHEMA}."tabContact" y where y.supplier = s.name order by y.is_primary_contact desc, y.name limit 1) k on true
where cast(? as varchar) = 'Supplier' and s.name = ?
